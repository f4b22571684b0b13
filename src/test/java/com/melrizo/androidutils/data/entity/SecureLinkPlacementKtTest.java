/*
 * Checks the Kotlin placement helpers: parsing a region and revision from a JSON object or a JSON
 * string wrapping one, serialising a result with its null fields kept, and mapping each outcome to
 * a command status.
 */
package com.melrizo.androidutils.data.entity;

import static com.melrizo.androidutils.data.entity.SecureLinkPlacementKt.parsePlacementCommand;
import static com.melrizo.androidutils.data.entity.SecureLinkPlacementKt.placementCommandStatus;
import static com.melrizo.androidutils.data.entity.SecureLinkPlacementKt.placementResultJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureLinkPlacementKtTest {
    @Test
    public void theCommandIsAnObjectOrAStringHoldingOne_withARegion() {
        // The region is trimmed, a string rev is trimmed and parsed, 3.9 truncates to 3, and a
        // boolean rev becomes 0.
        assertEquals(new PlacementCommand("us", 7L), parsePlacementCommand("{\"region\":\" us \",\"rev\":\" 7\"}"));
        assertEquals(new PlacementCommand("eu", 3L), parsePlacementCommand("\"{\\\"region\\\":\\\"eu\\\",\\\"rev\\\":3.9}\""));
        assertEquals(new PlacementCommand("eu", 0L), parsePlacementCommand("{\"region\":\"eu\",\"rev\":true}"));
        // A blank region, blank input or a bare word that is not JSON all yield null.
        assertNull(parsePlacementCommand("{\"region\":\"  \",\"rev\":1}"));
        assertNull(parsePlacementCommand(" "));
        assertNull(parsePlacementCommand("eu"));
    }

    @Test
    public void theResultKeepsItsNullFields_andOnlyDoneOutcomesAreStatus2() {
        PlacementResult busy = new PlacementResult(PlacementOutcome.BUSY, null, null, false);
        assertEquals("{\"outcome\":\"busy\",\"region\":null,\"vpnIp\":null,\"handshake\":false}", placementResultJson(busy));
        // BUSY gives status 4, while NO_HANDSHAKE and ALREADY_IN_REGION both give 2, whatever the
        // handshake flag.
        assertEquals(4, placementCommandStatus(busy));
        assertEquals(2, placementCommandStatus(new PlacementResult(PlacementOutcome.NO_HANDSHAKE, "eu", "10.66.0.7", false)));
        assertEquals(2, placementCommandStatus(new PlacementResult(PlacementOutcome.ALREADY_IN_REGION, "eu", "10.66.0.7", true)));
    }
}
