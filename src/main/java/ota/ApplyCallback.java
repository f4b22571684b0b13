package ota;

import android.os.UpdateEngineCallback;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;

/**
 * Binder listener that forwards engine callbacks to the listeners of its owning [ApplySession],
 * so a late callback from a superseded apply only reaches that stale session.
 */
public final class ApplyCallback extends UpdateEngineCallback {

    /**
     * Fixed at construction, so a callback never moves to a newer session.
     */
    public final ApplySession session;

    public ApplyCallback(ApplySession session) {
        super();
        this.session = session;
    }

    @Override
    public void onStatusUpdate(int status, float percent) {
        session.completion.invoke(status, percent);
    }

    @Override
    public void onPayloadApplicationComplete(int errorCode) {
        // Logged before the listener runs, so the completion code is recorded even if the listener
        // throws.
        EventLogger.logStringAndLong(Tag.MDM, EventCode.OTA_PHASE,
                "to", "apply_complete", "code", errorCode);
        session.statusListener.invoke(errorCode);
    }
}
