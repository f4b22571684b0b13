package app.connectivity;

import android.content.Context;
import android.provider.Settings;

import app.logging.EventLogger;
import com.melrizo.androidutils.helper.EnterpriseWifiHelper;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.util.Locale;
import java.util.concurrent.Callable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import app.device.SerialReader;

/**
 * Constructor argument order selects the command. (holder, command) is kind 0, the time zone
 * command. (command, holder) is kind 1, the v=3 network auth envelope. Every path returns 2.
 */
public final class NetworkAuthCommand implements Callable {
    public final int kind;
    public final EnterpriseWifiHost manager;
    public final String payload;

    public NetworkAuthCommand(EnterpriseWifiHost manager, String command) {
        this.kind = 0;
        this.manager = manager;
        this.payload = command;
    }

    public NetworkAuthCommand(String command, EnterpriseWifiHost manager) {
        this.kind = 1;
        this.payload = command;
        this.manager = manager;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                EnterpriseWifiHost manager = this.manager;
                Context appCtx = manager.app.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
                // A failure to change this setting is logged, but the time zone below is still
                // applied.
                try {
                    Settings.Global.putInt(appCtx.getContentResolver(), "change_language_by_net", 0);
                    EventLogger.logTwoPairs(Tag.CFG, EventCode.CFG_APPLY, "src", "mdm", "ev", "net_timezone_disabled");
                } catch (SecurityException se) {
                    EventLogger.logWithTwoPairs(Tag.CFG, EventCode.CFG_REJECT, Level.WARN, "src", "mdm", "reason", "net_timezone_disable_denied");
                } catch (RuntimeException re) {
                    EventLogger.logWithTwoPairs(Tag.CFG, EventCode.CFG_REJECT, Level.WARN, "src", "mdm", "reason", "net_timezone_disable_failed");
                }
                Context appCtx2 = manager.app.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appCtx2, "getApplicationContext(...)");
                SerialReader.applyTimeZone(appCtx2, this.payload);
                return 2;
            }
            default: {
                String cmd = this.payload;
                EnterpriseWifiHost manager = this.manager;
                try {
                    JSONObject obj = new JSONObject(cmd);
                    // A missing "v" defaults to 1. Envelopes without a version are therefore
                    // rejected along with any version other than 3.
                    int version = obj.optInt("v", 1);
                    if (version != 3) {
                        EventLogger.logPairsWithLong(
                            Tag.MDM, EventCode.MDM_DROP, "cmd", "setNetworkAuthConfig", "reason", "bad_version", "v", version);
                        manager.setStatus("unknown");
                        manager.setStatusDetail("Unknown command version v=" + version);
                        manager.emitCapabilities();
                        return 2;
                    }
                    Context appCtx = manager.app.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
                    EnterpriseWifiHelper helper = new EnterpriseWifiHelper(appCtx);
                    String infoId = obj.has("networkProfileId") && !obj.isNull("networkProfileId") ? obj.optString("networkProfileId") : null;
                    boolean clear = obj.optBoolean("clear", false);
                    // The clear path returns before infoId is stored. priorProfileId is read
                    // before clearPersistedState, so emitClear receives the old id.
                    if (clear) {
                        EventLogger.logTwoPairs(Tag.MDM, EventCode.ENTWIFI_STATE, "to", "clearing", "profile", infoId);
                        String priorProfileId = manager.infoId;
                        manager.clearPersistedState();
                        String ssid = obj.optString("ssid");
                        Intrinsics.checkNotNull(ssid);
                        // When the ssid is blank, it is treated as absent and no
                        // snapshot entries are removed.
                        if (StringsKt.isBlank(ssid)) ssid = null;
                        if (ssid != null) {
                            manager.getSnapshotStore().delete(ssid);
                            manager.getSnapshotStore().dropEscrow(ssid);
                        }
                        manager.emitClear(priorProfileId);
                        return 2;
                    }
                    // infoId is persisted before the connection and eapProfile checks. A rejected
                    // ETHERNET envelope or one missing eapProfile therefore still leaves the new
                    // infoId stored. infoId is null when networkProfileId is missing or JSON null.
                    manager.infoId = infoId;
                    manager.prefs.putString("info_id", infoId);
                    String connection = obj.optString("connection", "WIFI");
                    Intrinsics.checkNotNullExpressionValue(connection, "optString(...)");
                    // Locale.ROOT keeps the uppercase result independent of the device language.
                    // "connection" defaults to "WIFI" when absent.
                    String upper = connection.toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(upper, "toUpperCase(...)");
                    if (upper.equals("ETHERNET")) {
                        EventLogger.logTwoPairs(Tag.MDM, EventCode.MDM_DROP, "cmd", "setNetworkAuthConfig", "reason", "ethernet_unsupported");
                        manager.setStatus("device_not_provisioned");
                        manager.setStatusDetail("Ethernet 802.1X not supported on this firmware");
                        manager.emitCapabilities();
                        return 2;
                    }
                    String ssid = obj.optString("ssid");
                    Intrinsics.checkNotNull(ssid);
                    // When the ssid is blank, the stored ssid is kept. The envelope's
                    // own value is still passed to the provision calls below.
                    if (!StringsKt.isBlank(ssid)) {
                        manager.ssid = ssid;
                        manager.prefs.putString("ssid", ssid);
                    }
                    boolean hidden = obj.optBoolean("hidden", false);
                    JSONObject eap = obj.optJSONObject("eapProfile");
                    if (eap == null) {
                        EventLogger.logThreePairsPlain(
                            Tag.MDM, EventCode.MDM_DROP, "cmd", "setNetworkAuthConfig", "reason", "missing_eap_profile", "profile", infoId);
                        manager.setStatus("device_not_provisioned");
                        manager.setStatusDetail("Missing eapProfile in v=3 envelope");
                        manager.emitCapabilities();
                        return 2;
                    }
                    String auth = eap.optString("authentication");
                    // The ssid is logged only through EventLogger.computeHmac, never as given.
                    String ssidHash = EventLogger.computeHmac("ssid", ssid);
                    EventLogger.logThreePairsPlain(Tag.MDM, EventCode.ENTWIFI_STATE, "to", "applying", "auth", auth, "ssid", ssidHash);
                    Intrinsics.checkNotNull(auth);
                    String authUpper = auth.toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(authUpper, "toUpperCase(...)");
                    // The case labels are String.hashCode values of the names checked inside each
                    // case. The equals check rejects other strings with the same hash. EAP_TLS and
                    // EAP-TLS both go to provisionEapTls. A missing authentication comes back from
                    // optString as an empty string and ends as "unknown".
                    switch (authUpper.hashCode()) {
                        case 2451684: {
                            if (authUpper.equals("PEAP")) {
                                manager.provisionPeap(helper, eap, ssid, hidden, cmd);
                                break;
                            }
                            manager.setStatus("unknown");
                            manager.setStatusDetail("Unknown authentication type: " + auth);
                            break;
                        }
                        case -1249065648: {
                            if (authUpper.equals("EAP_TLS")) {
                                manager.provisionEapTls(helper, eap, ssid, hidden, cmd);
                                break;
                            }
                            manager.setStatus("unknown");
                            manager.setStatusDetail("Unknown authentication type: " + auth);
                            break;
                        }
                        case -1250555198: {
                            if (authUpper.equals("EAP-TLS")) {
                                manager.provisionEapTls(helper, eap, ssid, hidden, cmd);
                                break;
                            }
                            manager.setStatus("unknown");
                            manager.setStatusDetail("Unknown authentication type: " + auth);
                            break;
                        }
                        default: {
                            manager.setStatus("unknown");
                            manager.setStatusDetail("Unknown authentication type: " + auth);
                        }
                    }
                    // Capabilities are emitted after every switch outcome, including the
                    // unknown-type ones.
                    manager.emitCapabilities();
                } catch (Throwable t) {
                    EventLogger.logThreePairsPlain(
                        Tag.MDM, EventCode.MDM_DROP, "cmd", "setNetworkAuthConfig", "reason", "exception", "cause", t.getClass().getSimpleName());
                    manager.setStatus("unknown");
                    manager.setStatusDetail("Handler exception: " + t.getMessage());
                    manager.emitCapabilities();
                }
                return 2;
            }
        }
    }
}
