package com.melrizo.androidutils.provisioning.rotation;

import o4.UnaryCallback;

public final class OutcomeCallback implements UnaryCallback {
    public final RotationManager manager;
    public final long appliedAt;
    public final String ssid;
    public final RotationSnapshot.Transition transition;

    public OutcomeCallback(RotationManager rotationManager, long appliedAt, String ssid, RotationSnapshot.Transition transition) {
        this.manager = rotationManager;
        this.appliedAt = appliedAt;
        this.ssid = ssid;
        this.transition = transition;
    }

    @Override // o4.UnaryCallback
    public final Object invoke(Object obj) {
        return RotationManager.onWatchdogOutcome(this.manager, this.appliedAt, this.ssid, this.transition, (RotationManager.Outcome) obj);
    }
}
