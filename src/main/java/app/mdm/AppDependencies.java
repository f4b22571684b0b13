/*
 * Holds a context, a scheduler provider and a player communication handle, and rejects null for
 * each at construction, so other code can read the public fields without checking them.
 */
package app.mdm;

import android.content.Context;

import communication.PlayerCommunication;
import kotlin.jvm.internal.Intrinsics;
import scheduling.SchedulerProvider;

public final class AppDependencies {
    public final Context context;
    public final PlayerCommunication melrizoCommunication;
    public final SchedulerProvider scheduler;

    public AppDependencies(Context ctx, SchedulerProvider sch, PlayerCommunication melrizoCom) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(sch, "schedulerProvider");
        Intrinsics.checkNotNullParameter(melrizoCom, "playerCommunication");
        this.context = ctx;
        this.scheduler = sch;
        this.melrizoCommunication = melrizoCom;
    }
}
