package ota;

import android.os.UpdateEngine;

import callback.DoneListener;

import app.mdm.OtaProgressListener;

/**
 * Per-apply in-flight state: the bound [UpdateEngine], the binder error, and the listeners that
 * [ApplyCallback] forwards engine callbacks to. Each [OtaInstaller#applyUpdate] call builds a
 * fresh session.
 */
public final class ApplySession {

    public final OtaProgressListener completion;
    public final DoneListener statusListener;
    public final ApplyCallback callback;

    /**
     * Set only after bind succeeds and cleared after unbind, so null means there is nothing to
     * unbind.
     */
    public UpdateEngine engine;

    /**
     * Null once applyPayload returns; otherwise the simple class name of what bind or applyPayload
     * threw.
     */
    public volatile String error;

    public ApplySession(OtaProgressListener completion, DoneListener statusListener) {
        super();
        this.completion = completion;
        this.statusListener = statusListener;
        this.callback = new ApplyCallback(this);
    }
}
