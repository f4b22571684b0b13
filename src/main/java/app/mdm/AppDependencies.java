package app.mdm;

import android.content.Context;

import comms.OptisignsCommunication;
import kotlinsupport.KotlinIntrinsics;
import scheduling.SchedulerProvider;

/**
 * Holds the context, scheduler and communication object. Each constructor argument passes through
 * requireParameter before it is stored.
 */
public final class AppDependencies {
    public final Context context;
    public final OptisignsCommunication melrizoCommunication;
    public final SchedulerProvider scheduler;

    public AppDependencies(Context ctx, SchedulerProvider sch, OptisignsCommunication melrizoCom) {
        KotlinIntrinsics.requireParameter(ctx, "context");
        KotlinIntrinsics.requireParameter(sch, "schedulerProvider");
        KotlinIntrinsics.requireParameter(melrizoCom, "playerCommunication");
        this.context = ctx;
        this.scheduler = sch;
        this.melrizoCommunication = melrizoCom;
    }
}
