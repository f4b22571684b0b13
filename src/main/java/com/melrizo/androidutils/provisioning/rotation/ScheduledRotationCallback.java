package com.melrizo.androidutils.provisioning.rotation;

import o4.UnaryCallback;

public final class ScheduledRotationCallback implements UnaryCallback {
    public final RotationManager manager;
    public final String ssid;
    public final long appliedAt;

    public ScheduledRotationCallback(RotationManager rotationManager, String ssid, long appliedAt) {
        this.manager = rotationManager;
        this.ssid = ssid;
        this.appliedAt = appliedAt;
    }

    @Override // o4.UnaryCallback
    public final Object invoke(Object obj) {
        return RotationManager.onEvaluateTick(this.manager, this.ssid, this.appliedAt, (Long) obj);
    }
}
