/*
 * Binds a rotation manager, SSID and apply time into a Function1, so a scheduler needs to supply
 * only a tick. Each invoke passes these values, with the tick, to RotationManager.onEvaluateTick
 * and returns its Outcome.
 */
package com.melrizo.androidutils.provisioning.rotation;

import kotlin.jvm.functions.Function1;

public final class ScheduledRotationCallback implements Function1<Long, RotationManager.Outcome> {
    public final RotationManager manager;
    public final String ssid;
    public final long appliedAt;

    public ScheduledRotationCallback(RotationManager rotationManager, String ssid, long appliedAt) {
        this.manager = rotationManager;
        this.ssid = ssid;
        this.appliedAt = appliedAt;
    }

    @Override
    public final RotationManager.Outcome invoke(Long tick) {
        return RotationManager.onEvaluateTick(this.manager, this.ssid, this.appliedAt, tick);
    }
}
