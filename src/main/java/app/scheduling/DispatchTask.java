/*
 * Wraps one of many small deferred actions in a Runnable, chosen by type and fed by two untyped
 * arguments, first and second. The actions notify listeners about executed or changed work, cancel
 * or finish jobs, deliver delayed providers, run code with a set thread priority, complete
 * futures, update a stored user id, clear a pending placement, schedule profile installation,
 * export logs, chain queued tasks, and trigger a transport upload. Most cases cast first and
 * second straight away, so a task built with the wrong type and argument pair fails with a
 * ClassCastException when it runs. Type values without their own case fall through to delivering a
 * Typeface.
 */
package app.scheduling;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.connectivity.SecureLinkController;
import app.core.ActionHandler;
import app.dispatch.MultiAdapter;
import app.logging.LogExporter;

import components.LazyValueSet;
import components.OptionalDelegate;
import constraints.ConstraintListener;
import crashcore.CrashReporter;
import fonts.TypefaceCallback;
import futures.SettableResult;
import inject.DeferredCallback;
import inject.ValueProvider;
import intrinsics.Intrinsics;
import launch.StopRequest;
import link.PlacementRequest;
import metadata.UserState;
import model.WorkIdentity;
import persistence.TextLimits;
import profiles.AsyncHandlers;
import profiles.InstallTask;
import reports.ReportQueue;
import sending.TransportHandle;
import tasks.IndexedTask;
import threads.CompletingResult;
import threads.PriorityThreadFactory;
import trackers.StateTracker;
import transport.TransportRuntimeHolder;
import transport.TransportTarget;
import workutil.QueuedExecutor;
import workutil.WorkCanceller;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicMarkableReference;

import kotlin.Result;

// Runs one of several deferred actions; type selects the action, first and second carry its arguments.
public final class DispatchTask implements Runnable {
    public final Object first;
    public final int type;
    public final Object second;

    /**
     * The meaning of first and second depends entirely on type; the case in run() that matches it
     * shows which casts apply.
     */
    public DispatchTask(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    /**
     * Installs the provider into an OptionalDelegate exactly once and hands it to the handler that
     * was waiting for it.
     */
    private final void provideDelegate() {
        OptionalDelegate optionalDelegate = (OptionalDelegate) this.first;
        ValueProvider provider = (ValueProvider) this.second;
        // A second provide is rejected before the lock is taken, so the existing delegate and
        // handler stay as they are.
        if (optionalDelegate.delegate != OptionalDelegate.EMPTY) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        DeferredCallback callback;
        // The handler is detached and the delegate set in one locked step, so other code that
        // synchronizes on the delegate never sees one change without the other.
        synchronized (optionalDelegate) {
            callback = optionalDelegate.handler;
            optionalDelegate.handler = null;
            optionalDelegate.delegate = provider;
        }
        // The callback runs outside the lock, so a callback that takes the same lock again cannot
        // block here.
        callback.onAvailable(provider);
    }

    @Override
    public final void run() {
        int desiredCount = this.type;
        Object payload = this.first;
        switch (desiredCount) {
            case 0:
                WorkProcessor processor = (WorkProcessor) payload;
                WorkIdentity workId = (WorkIdentity) this.second;
                // Listeners run while processor.lock is held and each is told false for
                // needsReschedule.
                synchronized (processor.lock) {
                    for (OnExecutedListener listener : (ArrayList<OnExecutedListener>) processor.executionListeners) {
                        listener.onExecuted(workId, false);
                    }
                }
                return;
            case 1:
                ((PrefsHelper) ((StopRequest) payload).helper).stopWork((WorkIdHolder) this.second, 3);
                return;
            case 2:
                // Each listener gets the tracker's current state, which is read afresh for every
                // listener.
                for (Object constraintListener : (List) payload) {
                    ((ConstraintListener) constraintListener).onConstraintChanged(((StateTracker) this.second).currentState);
                }
                return;
            case 3:
                // The UUID is turned into its string form because the cancel call takes the id as
                // text.
                String uuid = ((UUID) this.second).toString();
                Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
                WorkCanceller.cancel((androidx.work.impl.b_2) payload, uuid);
                return;
            case 4:
                int deviceId = JobInfoSchedulerService.a;
                ((JobInfoSchedulerService) payload).jobFinished((JobParameters) this.second, false);
                return;
            case 5:
                provideDelegate();
                return;
            case 6:
                LazyValueSet pendingState = (LazyValueSet) payload;
                ValueProvider stateValue = (ValueProvider) this.second;
                synchronized (pendingState) {
                    if (pendingState.values == null) {
                        pendingState.pendingProviders.add(stateValue);
                    } else {
                        // Once values exist, the provider is resolved at once; until then it is
                        // queued in pendingProviders for later resolution.
                        pendingState.values.add(stateValue.get());
                    }
                }
                return;
            case 7:
                PriorityThreadFactory priorityJob = (PriorityThreadFactory) payload;
                // Priority and the optional StrictMode policy apply to the current thread, then
                // the wrapped Runnable runs on that same thread.
                android.os.Process.setThreadPriority(priorityJob.priority);
                StrictMode.ThreadPolicy strictPolicy = priorityJob.threadPolicy;
                if (strictPolicy != null) {
                    StrictMode.setThreadPolicy(strictPolicy);
                }
                ((Runnable) this.second).run();
                return;
            case 8:
                Callable asyncWorkload = (Callable) payload;
                SettableResult result = (CompletingResult) ((MultiAdapter) this.second).delegate;
                try {
                    // Either the call's return value or the Exception it throws completes the
                    // result, never both.
                    result.set(asyncWorkload.call());
                    return;
                } catch (Exception error) {
                    result.setException(error);
                    return;
                }
            case 9:
                com.google.firebase.crashlytics.internal.common.a_2 crashApp = (com.google.firebase.crashlytics.internal.common.a_2) payload;
                crashApp.c((String) this.second, Boolean.FALSE);
                return;
            case 10:
                CrashReporter statePatch = (CrashReporter) payload;
                String stateStr = (String) this.second;
                UserState stateManager = statePatch.controller.userState;
                stateManager.getClass();
                // The new id is cut to at most 1024 characters before the comparison, so a longer
                // id that matches the stored value after truncation is treated as unchanged.
                String truncated = TextLimits.truncate(1024, stateStr);
                synchronized (stateManager.userId) {
                    String currentValue = (String) ((AtomicMarkableReference) stateManager.userId).getReference();
                    // When the value is unchanged, the return inside the synchronized block skips
                    // both the mark and the worker task.
                    if (truncated == null ? currentValue == null : truncated.equals(currentValue)) {
                        return;
                    }
                    ((AtomicMarkableReference) stateManager.userId).set(truncated, true);
                }
                ((com.google.firebase.crashlytics.internal.concurrency.a_2) stateManager.worker).b.a(new IndexedTask(3, stateManager));
                return;
            case 13:
                SecureLinkController controller = (SecureLinkController) payload;
                PlacementRequest issuer = (PlacementRequest) this.second;
                // State is cleared only if the current callback is this same request, so a stale
                // request cannot wipe out a newer placement.
                if (controller.placementCallback == issuer) {
                    controller.placementCallback = null;
                    LambdaSubscriber awaitTimer = controller.placementTimeout;
                    if (awaitTimer != null) {
                        // Any timeout subscriber is passed to SubscriptionHelper before the
                        // controller drops its references to it.
                        SubscriptionHelper.b(awaitTimer);
                    }
                    controller.placementTimeout = null;
                    controller.pendingTunnel = null;
                    controller.placementStartMs = 0L;
                }
                return;
            case 14:
                ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) payload;
                initializer.getClass();
                // From API 28 the main-looper handler comes from AsyncHandlers; older versions use
                // a plain Handler.
                Handler mainHandler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // nextInt(1000) gives 0 to 999, so the install task posts after 5000 to 5999 ms; a
                // jitter of 250, for example, gives 5250 ms.
                int jitter = new Random().nextInt(Math.max(1000, 1));
                mainHandler.postDelayed(new InstallTask((Context) this.second, 0), jitter + 5000);
                return;
            case 17:
                LogExporter exporter = (LogExporter) payload;
                ActionHandler action = (ActionHandler) this.second;
                Object result2;
                try {
                    result2 = exporter.exportLogs();
                } catch (Throwable exportError) {
                    result2 = kotlin.ResultKt.createFailure(exportError);
                }
                // A failed export becomes a null file, so the action runs either way and has to
                // accept null.
                File exportedFile = (File) (!(result2 instanceof Result.Failure) ? result2 : null);
                try {
                    action.invoke(exportedFile);
                    return;
                } catch (Throwable callbackError) {
                    // Exceptions thrown by the action are caught and discarded, so they do not
                    // reach the caller of run().
                    kotlin.ResultKt.createFailure(callbackError);
                    return;
                }
            case 18:
                Runnable task = (Runnable) payload;
                QueuedExecutor tracker = (QueuedExecutor) this.second;
                try {
                    task.run();
                } finally {
                    // scheduleNext runs in the finally block, so the queue moves on even when the
                    // task throws.
                    tracker.scheduleNext();
                }
                return;
            case 19:
                ReportQueue requestFlag = (ReportQueue) payload;
                requestFlag.getClass();
                try {
                    TransportHandle bufferMode = requestFlag.transport;
                    // The upload uses a copy of the transport context set to the highest priority.
                    TransportTarget buffered = ((TransportTarget) bufferMode.context).withPriority(Priority.HIGHEST);
                    TransportRuntimeHolder.getInstance().uploader.upload(buffered, 1);
                } catch (Exception e) {
                }
                ((CountDownLatch) this.second).countDown();
                return;
            default:
                ((TypefaceCallback) payload).deliver((Typeface) this.second);
                return;
        }
    }
}
