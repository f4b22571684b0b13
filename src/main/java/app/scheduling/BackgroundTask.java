/*
 * Packs the arguments of one background job into a Runnable whose type field picks the job when
 * run() executes. Type 0 cancels a work id on every scheduler and then reschedules through
 * Schedulers.schedule. Type 1 hands a transport event to its registered backend and reports the
 * outcome to a callback. Type 2 writes a session's user id, keys and rollout state to files. Each
 * job reads the four Object fields with its own meaning, so a constructor call must place each
 * argument where the matching case casts it.
 */
package app.scheduling;

import android.util.Log;

import androidx.work.impl.WorkDatabase;

import backends.Backend;
import callbacks.ScheduleCallback;
import crashcore.IoUtils;
import encoding.EventDecorator;
import guards.SyncGuard;
import intrinsics.Intrinsics;
import metadata.UserState;
import model.WorkIdentity;
import persistence.MetaFileStore;
import sched.EventScheduler;
import sched.PersistEventTask;
import store.EventStore;
import transport.TransportEvent;
import transport.TransportTarget;
import workconfig.WorkConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

// Runs one of several background jobs; type selects the job, the other fields carry its arguments.
public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(); the switch has no default, so any value other than 0, 1 or 2
     * makes run() return without doing anything.
     */
    public final int type;
    /**
     * Type 0 reads this as the scheduler list, type 1 as the EventScheduler, and type 2 as the
     * rollout list.
     */
    public final Object list;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Builds a type 2 task: first is the user state, second the session id, third the key map and
     * list the rollout entries.
     */
    public BackgroundTask(UserState stableRolloutsState2, String sessionId2, Map stableKeyStringOverrides2, List stableExitEventsDeepCopy2) {
        this.type = 2;
        this.first = stableRolloutsState2;
        this.second = sessionId2;
        this.third = stableKeyStringOverrides2;
        this.list = stableExitEventsDeepCopy2;
    }

    /**
     * The argument order (list first, type last) differs from the field order; ExecutionListener
     * passes (schedulers, work id, config, database, 0).
     */
    public BackgroundTask(Object list, Object first, Object second, Object third, int type) {
        this.type = type;
        this.list = list;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int i = this.type;
        Object obj = this.first;
        switch (i) {
            case 0:
                // Every scheduler cancels the work id before the reschedule below, so the same
                // list is used for both steps.
                for (Scheduler scheduler : (List<Scheduler>) this.list) {
                    scheduler.cancel(((WorkIdentity) obj).workSpecId);
                }
                Schedulers.schedule((WorkConfig) this.second, (WorkDatabase) this.third, (List) this.list);
                return;
            case 1:
                TransportTarget priorityConfigOverride = (TransportTarget) obj;
                ScheduleCallback fromPublish = (ScheduleCallback) this.second;
                TransportEvent publicPriorityMap = (TransportEvent) this.third;
                EventScheduler transportInstance = (EventScheduler) this.list;

                // getClass() makes a null EventScheduler fail here with a NullPointerException,
                // before any lookup.
                transportInstance.getClass();
                Logger targetGroupLogger2 = EventScheduler.LOGGER;

                try {
                    Backend targetRegistration = transportInstance.backendRegistry.get(priorityConfigOverride.backendName);
                    // An unregistered backend name stores nothing; the callback receives an
                    // IllegalArgumentException that carries the same text as the warning.
                    if (targetRegistration == null) {
                        String warningMessage2 = "Transport backend '" + priorityConfigOverride.backendName + "' is not registered";
                        targetGroupLogger2.warning(warningMessage2);
                        fromPublish.onScheduled(new IllegalArgumentException(warningMessage2));
                    } else {
                        // The backend decorates the event first, and the decorated copy is what
                        // the PersistEventTask stores through the guard.
                        TransportEvent normalizedPublicPriorityMap = ((EventDecorator) targetRegistration).decorate(publicPriorityMap);
                        SyncGuard datasource2 = transportInstance.guard;
                        PersistEventTask updateState2 = new PersistEventTask(transportInstance, priorityConfigOverride, normalizedPublicPriorityMap, 0);
                        ((EventStore) datasource2).runGuarded(updateState2);
                        // The callback gets null only after runGuarded has returned without
                        // throwing.
                        fromPublish.onScheduled(null);
                    }
                } catch (Exception targetFailure2) {
                    // Any Exception from the lookup, the decoration or the persist step is logged
                    // and passed on to the callback.
                    targetGroupLogger2.warning("Error scheduling event " + targetFailure2.getMessage());
                    fromPublish.onScheduled(targetFailure2);
                }

                return;
            case 2:
                UserState stableRolloutsState3 = (UserState) obj;
                // The user id is read from the AtomicMarkableReference; when it is null, no user
                // id file is written.
                String deepCopiedKey2 = (String) ((AtomicMarkableReference) stableRolloutsState3.userId).getReference();
                String sessionId3 = (String) this.second;
                MetaFileStore rolloutsFileManager2 = (MetaFileStore) stableRolloutsState3.fileStore;
                if (deepCopiedKey2 != null) {
                    rolloutsFileManager2.writeUserId(sessionId3, (String) ((AtomicMarkableReference) stableRolloutsState3.userId).getReference());
                }
                Map snapshotStableKeyStringMap2 = (Map) this.third;
                // An empty key map skips the keys write.
                if (!snapshotStableKeyStringMap2.isEmpty()) {
                    rolloutsFileManager2.writeKeys(sessionId3, snapshotStableKeyStringMap2, false);
                }
                List stableExitEvents2 = (List) this.list;
                // An empty rollout list leaves the rollouts-state file untouched.
                if (!stableExitEvents2.isEmpty()) {
                    File rolloutsStateFile3 = rolloutsFileManager2.files.sessionFile(sessionId3, "rollouts-state");
                    if (stableExitEvents2.isEmpty()) {
                        MetaFileStore.logEmpty(rolloutsStateFile3, "Rollout state is empty for session: " + sessionId3);
                        return;
                    }
                    // The writer starts as null so that the finally block still runs when
                    // serialization throws before the file is opened.
                    BufferedWriter bufferedWriter3 = null;
                    try {
                        String stateToPersist3 = MetaFileStore.serializeRollouts(stableExitEvents2);
                        // The file is opened only after serialization succeeds, then written as
                        // UTF-8 and flushed.
                        bufferedWriter3 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rolloutsStateFile3), MetaFileStore.UTF_8));
                        bufferedWriter3.write(stateToPersist3);
                        bufferedWriter3.flush();
                    } catch (Exception e) {
                        Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                        // After any failure the rollouts-state file is deleted, so a half-written
                        // file does not stay behind.
                        MetaFileStore.deleteQuietly(rolloutsStateFile3);
                    } finally {
                        // This close runs on every path, including when the writer is still null.
                        IoUtils.closeOrLog(bufferedWriter3, "Failed to close rollouts state file.");
                    }
                }
                return;
        }
    }
}
