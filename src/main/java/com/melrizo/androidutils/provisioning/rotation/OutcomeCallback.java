/*
 * Turns a rotation watchdog result into a Kotlin Function1. It captures the manager, apply time,
 * SSID and transition when it is built. Each invoke passes them, with the Outcome it receives, to
 * the static RotationManager.onWatchdogOutcome and returns Unit.
 */
package com.melrizo.androidutils.provisioning.rotation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OutcomeCallback implements Function1<RotationManager.Outcome, Unit> {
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

    @Override
    public final Unit invoke(RotationManager.Outcome outcome) {
        RotationManager.onWatchdogOutcome(this.manager, this.appliedAt, this.ssid, this.transition, outcome);
        return Unit.INSTANCE;
    }
}
