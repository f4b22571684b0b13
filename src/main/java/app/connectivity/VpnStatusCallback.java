/*
 * Completes one status report on the shared SecureLinkController: kind 0 runs on success and any
 * other kind on error, and both first clear statusReportPending. The vpnStatus committed here is
 * what VpnHealthHandler compares with connected before dropping the ADB watchdog.
 */
package app.connectivity;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import retrofit2.HttpException;

/**
 * Handles the result of a VPN status report: success, a 409 refusal, or another failure.
 * Success and a 409 refusal both commit the reported status; every path is logged.
 */
public final class VpnStatusCallback implements Function1 {
    public final int kind;
    public final SecureLinkController owner;
    /**
     * The status that was sent, captured when the callback is built, so the callback commits that
     * value and reads nothing from the response.
     */
    public final String status;

    public VpnStatusCallback(SecureLinkController secureLinkController, String status, int kind) {
        this.kind = kind;
        this.owner = secureLinkController;
        this.status = status;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    SecureLinkController controller = this.owner;
                    controller.statusReportPending = false;
                    String reported = this.status;
                    controller.vpnStatus = reported;
                    EventLogger.logTextText(Tag.NET, EventCode.VPN_STATE, Level.DEBUG, "ev", "status_ok", "to", reported);
                    break;
                }
            default:
                {
                    Throwable error = (Throwable) obj;
                    SecureLinkController controller = this.owner;
                    controller.statusReportPending = false;
                    String reported = this.status;
                    // Only HTTP 409 commits the status on error. A 500, or a non-HTTP error such
                    // as a network failure, leaves vpnStatus at its previous value and is logged
                    // at DEBUG.
                    if (error instanceof HttpException && ((HttpException) error).code() == 409) {
                        controller.vpnStatus = reported;
                        EventLogger.logTextTextText(Tag.NET, EventCode.VPN_STATE, Level.WARN, "ev", "status_refused", "to", reported, "code", "409");
                    } else {
                        EventLogger.logTextTextText(Tag.NET, EventCode.VPN_STATE, Level.DEBUG, "ev", "status_failed", "to", reported, "cause", error.getClass().getSimpleName());
                    }
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
