package scheduling;

import io.reactivex.Scheduler;

/** Where the program's Rx work runs. */
public interface SchedulerProvider {
    Scheduler io();

    Scheduler computation();

    Scheduler mainThread();
}
