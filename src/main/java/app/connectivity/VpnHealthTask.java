/*
 * Runs one SecureLinkController step chosen by kind. Kinds 0 and 1 enable ADB, kind 2 logs a
 * completed restart and re-arms the handshake check with 60, and any other kind ends placement as
 * no_handshake.
 */
package app.connectivity;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;

import io.reactivex.functions.Action;

/**
 * Runs a VPN controller action selected by kind.
 */
public final class VpnHealthTask implements Action {
    public final int kind;
    public final SecureLinkController owner;

    public VpnHealthTask(SecureLinkController secureLinkController, int kind) {
        this.kind = kind;
        this.owner = secureLinkController;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.enableAdb();
                break;
            case 1:
                this.owner.enableAdb();
                break;
            // Kind 2 is the completion action that VpnHealthHandler attaches to the consent
            // request during a stall restart.
            case 2:
                EventLogger.emitText(Tag.NET, EventCode.VPN_HEALTH, "to", "restarted");
                this.owner.scheduleHandshakeCheck(60L);
                break;
            default:
                this.owner.finishPlacement("no_handshake", false);
                break;
        }
    }
}
