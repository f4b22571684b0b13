/*
 * Reads eligible work items from the database and sends them to the registered schedulers. Several
 * queries run after workDatabase.b(), and workDatabase.f() runs in a finally block, so it executes
 * even when a query throws. Items in the limited list and in the extra API 24 list are stamped
 * with one shared current time. After the database step, schedulers with limited slots get the
 * limited list and all other schedulers get the full list.
 */
package app.scheduling;

import android.os.Build;

import androidx.work.impl.WorkDatabase;

import app.watchdog.ConsumerAdapter;
import model.EligibleWorkQuery;
import model.WorkItem;
import model.WorkItemDao;
import workconfig.TimeSource;
import workconfig.WorkConfig;
import workconfig.WorkLog;

import java.util.List;

public abstract class Schedulers {
    public static final String TAG = WorkLog.tagFor("Schedulers");

    public static void schedule(WorkConfig configuration, WorkDatabase workDatabase, List schedulers) {
        // With no schedulers nothing is queried or stamped.
        if (schedulers == null || schedulers.size() == 0) {
            return;
        }

        WorkItemDao workSpecDao = workDatabase.w();
        workDatabase.b();
        List<WorkItem> eligibleWorkSpecs;
        List<WorkItem> allEligibleWorkSpecs;

        try {
            List<WorkItem> instantAllEligibleWorkSpecs = null;
            // This extra query runs only on API 24 and above, and its items are later added to the
            // list sent to schedulers with limited slots.
            if (Build.VERSION.SDK_INT >= 24) {
                ConsumerAdapter requestSpecsBuilder = new ConsumerAdapter(6);
                instantAllEligibleWorkSpecs = (List) androidx.room.util.a_2.b(workSpecDao.database, true, false, requestSpecsBuilder);
                updateLastScheduleTime(workSpecDao, configuration.clock, instantAllEligibleWorkSpecs);
            }

            int maxLimit = configuration.maxSchedulerLimit;
            // The configured maxSchedulerLimit is passed to the query for the list that goes to
            // schedulers with limited slots.
            EligibleWorkQuery requestEligibleBuilder = new EligibleWorkQuery(maxLimit, 0);
            eligibleWorkSpecs = (List) androidx.room.util.a_2.b(workSpecDao.database, true, false, requestEligibleBuilder);
            updateLastScheduleTime(workSpecDao, configuration.clock, eligibleWorkSpecs);
            if (instantAllEligibleWorkSpecs != null) {
                eligibleWorkSpecs.addAll(instantAllEligibleWorkSpecs);
            }

            ConsumerAdapter requestAllEligibleBuilder = new ConsumerAdapter(9);
            // This third list is not stamped with a schedule time.
            allEligibleWorkSpecs = (List) androidx.room.util.a_2.b(workSpecDao.database, true, false, requestAllEligibleBuilder);
            workDatabase.p();
        } finally {
            workDatabase.f();
        }

        if (eligibleWorkSpecs.size() > 0) {
            WorkItem[] eligibleWorkSpecsArray = (WorkItem[]) eligibleWorkSpecs.toArray(new WorkItem[eligibleWorkSpecs.size()]);
            for (Scheduler scheduler : (List<Scheduler>) schedulers) {
                // Each scheduler receives only one of the two arrays, chosen by
                // hasLimitedSchedulingSlots.
                if (scheduler.hasLimitedSchedulingSlots()) {
                    scheduler.schedule(eligibleWorkSpecsArray);
                }
            }
        }

        if (allEligibleWorkSpecs.size() > 0) {
            WorkItem[] allEligibleWorkSpecsArray = (WorkItem[]) allEligibleWorkSpecs.toArray(new WorkItem[allEligibleWorkSpecs.size()]);
            for (Scheduler scheduler : (List<Scheduler>) schedulers) {
                if (!scheduler.hasLimitedSchedulingSlots()) {
                    scheduler.schedule(allEligibleWorkSpecsArray);
                }
            }
        }
    }

    /**
     * Every item in the list is marked with the same timestamp; an empty list returns before the
     * time is read.
     */
    public static void updateLastScheduleTime(WorkItemDao workSpecDao, TimeSource clock, List spec) {
        if (spec.size() > 0) {
            clock.getClass();
            // The time comes from System.currentTimeMillis rather than from the clock, which is
            // only checked for null.
            long now = System.currentTimeMillis();
            for (WorkItem workSpec : (List<WorkItem>) spec) {
                workSpecDao.markScheduled(now, workSpec.id);
            }
        }
    }
}
