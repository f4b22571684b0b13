package scheduling;

import io.reactivex.Scheduler;

/** The Rx schedulers the program's work runs on. */
public interface SchedulerProvider {
    /** Blocking work: network, disk. */
    Scheduler io();

    /** Background work that does not block. */
    Scheduler backgroundScheduler();

    /** The main (UI) thread. */
    Scheduler mainThread();
}
