/*
 * Supplies one of three values for SecureLinkController, chosen by kind. Kind 0 gives the
 * sanitized device serial or null, kind 1 says whether a relay URL is stored, and any other kind
 * builds signed request headers. The raw Supplier returns Object, so callers must cast the result.
 */
package app.connectivity;

import java.util.HashMap;
import java.util.function.Supplier;

import kotlin.Pair;

import com.melrizo.androidutils.data.remote.ApiSecure;
import com.melrizo.androidutils.data.remote.RequestSigner;
import com.melrizo.androidutils.data.remote.SerialNumberSanitizer;
import app.device.SerialReader;

public final class ConfigSupplier implements Supplier {
  public final int kind;
  public final SecureLinkController owner;

  public ConfigSupplier(SecureLinkController secureLinkController, int kind) {
    this.kind = kind;
    this.owner = secureLinkController;
  }

  @Override
  public final Object get() {
    switch (this.kind) {
      case 0: {
        String sanitized = null;
        // Boolean resource flag; the serial is read even when the flag is false, but it is only
        // sanitized and returned when the flag is true.
        boolean useSerial = owner.context.getResources().getBoolean(2130968584);
        String serial = SerialReader.readSerial();
        if (useSerial) {
          sanitized = SerialNumberSanitizer.sanitizeSerial(serial);
        }
        return sanitized;
      }
      case 1: {
        SecureLinkController controller = this.owner;
        // Boxed true whenever the VPN_RELAY_URL preference holds any string, including an empty
        // one.
        if (controller.localStore.prefs.getString("VPN_RELAY_URL", null) != null) {
          return true;
        }
        return false;
      }
    }
    SecureLinkController controller = this.owner;
    String uuid = controller.deviceUuid;
    if (uuid == null) {
      // Headers cannot be built before deviceUuid is known.
      throw new IllegalStateException("uuid not known yet");
    }
    RequestSigner requestSigner = controller.signer.get();
    HashMap map = new HashMap<>();
    map.put("Name", "WG_RELAY");
    map.put("UUID", uuid);
    ApiSecure result = requestSigner.sign(map);
    Pair accessKeyHeader = new Pair<>("X-Wg-Access-Key-Id", result.accessKeyId);
    // Expiry is sent as its decimal string; mapOf keeps the four header pairs in this insertion
    // order.
    String expires = String.valueOf(result.expires);
    return kotlin.collections.MapsKt.mapOf(
        accessKeyHeader,
        new Pair<>("X-Wg-Expires", expires),
        new Pair<>("X-Wg-Uuid", uuid),
        new Pair<>("X-Wg-Signature", result.signature));
  }
}
