/*
 * Contract for a backend that schedules and cancels work items.
 */
package app.scheduling;

import model.WorkItem;

public interface Scheduler {
    void cancel(String workSpecId);

    void schedule(WorkItem... workSpecs);

    boolean hasLimitedSchedulingSlots();
}
