/*
 * Checks that the snapshot store keeps at most one live snapshot and one escrow copy for each SSID
 * on disk. The test saves a first snapshot and escrows it before a rotation. It then restores the
 * escrow and finally drops it. After each step it checks the files under the rotation-snapshots
 * folder and what load, loadEscrow and all return.
 */
package com.melrizo.androidutils.provisioning.rotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotationSnapshotStoreTest {

    @Test
    public void escrowAndRestoreKeepOneLiveSnapshotPerSsid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RotationSnapshotStore store = new RotationSnapshotStore(app);
        store.save(new RotationSnapshot("Office", 10L, "{\"a\":1}", RotationSnapshot.Transition.FIRST_INSTALL));
        // The test expects each SSID's file name to be the URL-safe, unpadded Base64 of the
        // SHA-256 of its UTF-8 bytes.
        String name = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest("Office".getBytes(StandardCharsets.UTF_8)));
        File dir = new File(app.getFilesDir(), "rotation-snapshots");
        assertTrue(new File(dir, name + ".json").isFile());

        // Escrowing before the next save moves the live snapshot to the .prev.json file, so the
        // ROTATED save does not overwrite the FIRST_INSTALL one.
        store.escrowLive("Office");
        store.save(new RotationSnapshot("Office", 20L, "{\"b\":2}", RotationSnapshot.Transition.ROTATED));
        assertTrue(new File(dir, name + ".prev.json").isFile());
        assertEquals(new RotationSnapshot("Office", 10L, "{\"a\":1}", RotationSnapshot.Transition.FIRST_INSTALL), store.loadEscrow("Office"));
        List<RotationSnapshot> live = store.all();
        assertEquals(List.of(new RotationSnapshot("Office", 20L, "{\"b\":2}", RotationSnapshot.Transition.ROTATED)), live);

        // Restoring puts the escrowed snapshot back as live and removes the escrow, so loadEscrow
        // returns null afterwards.
        store.restoreFromEscrow("Office");
        assertEquals("{\"a\":1}", store.load("Office").getPayloadJson());
        assertNull(store.loadEscrow("Office"));

        // After escrowing, nothing is live, so dropping the escrow leaves the SSID with no
        // snapshot at all and all() returns an empty list.
        store.escrowLive("Office");
        store.dropEscrow("Office");
        assertNull(store.load("Office"));
        assertEquals(List.of(), store.all());
    }
}
