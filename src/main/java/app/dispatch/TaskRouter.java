/*
 * Bundles several unrelated small callbacks into one class, with the integer kind choosing which
 * branch each interface method takes. The two final fields hold the objects the chosen branch
 * needs, and each method casts them to the types that branch expects. Branches cover loading
 * stored events with their metadata, deleting or recording dropped events, bridging work onto
 * listenable futures, emitting single results from a socket or a wifi scan, computing library
 * version values, and retrying a secure link. No mutable state is kept between calls, so one
 * instance can be invoked repeatedly.
 */
package app.dispatch;

import transport.EventBuilder;
import transport.EventFilter;

import eventstore.EventObserver;
import eventstore.EventStore;
import eventstore.MetadataEntry;
import eventstore.StoredEvent;

import components.Step;
import components.TaskNode;

import cleanup.EventCleaner;

import container.ComputeContext;

import signals.Acceptor;
import signals.Signal;

import lifecycle.Disposer;
import lifecycle.Lifecycle;

import sync.Executable;

import worktasks.ForegroundInfo;
import worktasks.TaskExecutor;

import schedulers.MainScheduler;

import callbacks.CompletionHandler;

import futures.CancelFuture;
import futures.RunnableTask;

import reactive.Scheduler;
import reactive.SingleEmitter;
import reactive.SingleOnSubscribe;
import reactive.SingleSource;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Trace;

import androidx.work.DirectExecutor;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.firebase.FirebaseCommonRegistrar;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.AppWorker;
import com.melrizo.androidutils.data.updater.AppVersionLatestEx;
import com.melrizo.androidutils.data.upload.UploadTargetException;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.connectivity.SecureLinkController;
import app.core.ScanReceiver;
import app.logging.EventLogger;
import app.mdm.DeviceInfoStore;
import app.mdm.MainRepository;
import app.mdm2.MdmController;
import app.mdm2.UploadTargetCallback;
import app.scheduling.CompleterRunnable;
import app.scheduling.PrefsHelper;

import comms.CommsScheduler;

import lazyutil.Unit;

import workers.CancelListener;

import functions.LogSink;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class TaskRouter implements Step, Lifecycle, SingleOnSubscribe, Executable, EventObserver, Acceptor, Disposer, RunnableTask {
    // Selects which of the bundled tasks this instance runs.
    public final int kind;
    /**
     * Holds the per-kind objects; if a caller pairs a kind with objects of the wrong types, the
     * cast inside the branch fails with ClassCastException at call time, not at construction.
     */
    public final Object first;
    public final Object second;

    /**
     * Stores the kind and both objects as given, in parameter order.
     */
    public TaskRouter(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * Ignores kind and forwards the same signal to first and then to second, so both fields must
     * be Acceptors for this path.
     */
    @Override
    public void accept(Signal signal) {
        ((Acceptor) this.first).accept(signal);
        ((Acceptor) this.second).accept(signal);
    }

    @Override
    public Object apply(Object input) {
        // Kind 6 reads events with their metadata from the database passed as input; every other
        // kind treats input as the error from a failed update check.
        switch (this.kind) {
            case 6:
                SQLiteDatabase presult = (SQLiteDatabase) input;
                EventStore eventStore = (EventStore) this.first;
                // The store's configured limit caps the total number of events returned across all
                // priorities.
                int i = eventStore.config.limit;
                EventFilter filter = (EventFilter) this.second;
                ArrayList events2 = eventStore.queryEvents(presult, filter, i);
                Priority[] values = Priority.values();
                // Tops up the list from each other priority in enum order, asking only for the
                // remaining budget. With a limit of 100 and 70 events at the filter's priority,
                // the next priority is queried for 30; if it returns 30, the next pass computes 0
                // and the loop stops.
                for (Priority priority : values) {
                    if (priority != filter.priority) {
                        int size = events2.size();
                        int i2 = eventStore.config.limit;
                        int i3 = i2 - size;
                        if (i3 <= 0) {
                            break;
                        }
                        events2.addAll(eventStore.queryEvents(presult, filter.withPriority(priority), i3));
                    }
                }
                HashMap hashMap = new HashMap();
                // Builds a clause such as "event_id IN (4,9,12)" from the loaded ids, so one
                // metadata query serves every event.
                StringBuilder sb = new StringBuilder("event_id IN (");
                for (int i4 = 0; i4 < events2.size(); i4++) {
                    sb.append(((StoredEvent) events2.get(i4)).id);
                    if (i4 < events2.size() - 1) {
                        sb.append(',');
                    }
                }
                sb.append(')');
                String str = sb.toString();
                Cursor query = presult.query("event_metadata", new String[]{"event_id", "name", "value"}, str, null, null, null, null);
                try {
                    while (query.moveToNext()) {
                        long j = query.getLong(0);
                        // Groups metadata rows by event id, creating the set the first time an id
                        // appears.
                        Set set = (Set) hashMap.get(j);
                        if (set == null) {
                            set = new HashSet();
                            hashMap.put(j, set);
                        }
                        set.add(new MetadataEntry(query.getString(1), query.getString(2)));
                    }
                } finally {
                    // Closing in finally releases the cursor even if reading a row throws.
                    query.close();
                }
                // Replacing through the list iterator keeps the events in the order they were
                // loaded.
                ListIterator listIterator = events2.listIterator();
                while (listIterator.hasNext()) {
                    StoredEvent storedEvent = (StoredEvent) listIterator.next();
                    if (hashMap.containsKey(storedEvent.id)) {
                        EventBuilder builder = storedEvent.data.toBuilder();
                        long j2 = storedEvent.id;
                        Set set2 = (Set) hashMap.get(j2);
                        Iterator it = set2.iterator();
                        while (it.hasNext()) {
                            MetadataEntry metadataEntry = (MetadataEntry) it.next();
                            builder.add(metadataEntry.name, metadataEntry.value);
                        }
                        // Rebuilds the event with the same id and type and data that now carries
                        // every metadata pair found for it; events with no metadata rows are left
                        // unchanged.
                        listIterator.set(new StoredEvent(j2, storedEvent.type, builder.build()));
                    }
                }
                return events2;
            default:
                // Logs the failure with the error's class name before deciding how to continue.
                Throwable error = (Throwable) input;
                PrefsHelper prefsHelper = (PrefsHelper) this.second;
                EventLogger.logTwoPairs(Tag.MDM, EventCode.UPD_STATE, "to", "check_failed", "cause", error.getClass().getSimpleName());
                // An AppVersionLatestEx is passed on as an error single; any other error is handed
                // to the helper with first as the string argument and true.
                return error instanceof AppVersionLatestEx ? SingleSource.error(error) : prefsHelper.onCheckFailed((String) this.first, true);
        }
    }

    @Override
    public Object execute() {
        // Kind 4 deletes the given events; every other kind records dropped-event counts.
        switch (this.kind) {
            case 4:
                EventCleaner eventCleaner2 = (EventCleaner) this.first;
                EventStore eventStore2 = (EventStore) eventCleaner2.store;
                Iterable events = (Iterable) this.second;
                // The delete runs only when at least one event is given, so nothing is sent to the
                // database for an empty iterable.
                if (events.iterator().hasNext()) {
                    // The id list from EventStore.idList is appended after "in", and the statement
                    // runs on the writable database.
                    String str = "DELETE FROM " + "events" + " WHERE _id in " + EventStore.idList(events);
                    eventStore2.writableDatabase().compileStatement(str).execute();
                }
                break;
            default:
                EventCleaner eventCleaner = (EventCleaner) this.first;
                // Each map entry pairs a string key with an Integer count; an entry such as ("x",
                // 3) records 3 drops for "x" with the INVALID_PAYLOD reason.
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.second).entrySet()) {
                    long intValue = ((Integer) entry.getValue()).intValue();
                    LogEventDropped.Reason logEventDroppedReason = LogEventDropped.Reason.INVALID_PAYLOD;
                    EventStore eventStore = (EventStore) eventCleaner.dropStore;
                    eventStore.recordDrop(intValue, logEventDroppedReason, (String) entry.getKey());
                }
                break;
        }
        // Both branches return null.
        return null;
    }

    /**
     * Each branch starts work that finishes the given completer and returns a label or marker
     * value right away.
     */
    @Override
    public Object startFuture(androidx.concurrent.futures.b_2 completer) {
        Object obj = this.first;
        Object obj2 = this.second;
        switch (this.kind) {
            case 11: {
                // The same flag is handed to the cancel listener and to the runnable, so both act
                // on one shared state.
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                CancelListener cancelListener = new CancelListener(atomicBoolean, 0);
                DirectExecutor executor = DirectExecutor.INSTANCE;
                CancelFuture cancellationFuture = completer.c;
                // The listener is attached only when the completer exposes a cancellation future;
                // it runs on the direct executor, on whichever thread completes that future.
                if (cancellationFuture != null) {
                    cancellationFuture.addListener(cancelListener, executor);
                }
                ((TaskExecutor) obj).execute(new CompleterRunnable(atomicBoolean, completer, (ForegroundInfo) obj2, 7));
                // The returned string only labels the future.
                return "setForegroundAsync";
            }
            case 12: {
                // Kind 12 takes the background executor and the task executor from the worker's
                // parameters and builds one scheduler from each.
                WorkerParameters parameters = ((RxWorker) obj).b;
                ExecutorService backgroundExecutor = parameters.c;
                Scheduler defaultScheduler = MainScheduler.DEFAULT;
                io.reactivex.internal.schedulers.d_2 subscribeScheduler = new io.reactivex.internal.schedulers.d_2(backgroundExecutor);
                SingleSource single = (SingleSource) obj2;
                // The single is wrapped with subscribeScheduler, then wrapped again with
                // observeScheduler, and the outer result is delivered to the completer through the
                // completion handler.
                io.reactivex.internal.operators.single.e_2 subscribed = new io.reactivex.internal.operators.single.e_2(single, subscribeScheduler, 1);
                TaskExecutor taskExecutor = (TaskExecutor) parameters.e.a;
                io.reactivex.internal.schedulers.d_2 observeScheduler = new io.reactivex.internal.schedulers.d_2(taskExecutor);
                new io.reactivex.internal.operators.single.e_2(subscribed, observeScheduler, 0).b(new CompletionHandler(19, completer));
                return "converted single to future";
            }
            default: {
                // Same pattern as kind 11, but the runnable runs on the executor service in first
                // with the LogSink in second, and the method returns Unit.INSTANCE.
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                CancelListener cancelListener = new CancelListener(atomicBoolean, 1);
                DirectExecutor executor = DirectExecutor.INSTANCE;
                CancelFuture cancellationFuture = completer.c;
                if (cancellationFuture != null) {
                    cancellationFuture.addListener(cancelListener, executor);
                }
                ((ExecutorService) obj).execute(new CompleterRunnable(atomicBoolean, completer, (LogSink) obj2, 8));
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public void subscribe(SingleEmitter singleEmitter) {
        Object obj = this.second;
        Object obj2 = this.first;
        switch (this.kind) {
            case 3:
                MdmController controller = (MdmController) obj2;
                io.socket.client.f_2 socket = controller.socket;
                // Without a socket the emitter gets an UploadTargetException and no request is
                // sent.
                if (socket == null) {
                    singleEmitter.onError(new UploadTargetException("EMIT UPLOAD_TARGET NO SOCKET"));
                    break;
                } else {
                    // The callback holds both the emitter and the controller, so the socket reply
                    // can finish the single later.
                    UploadTargetCallback callback = new UploadTargetCallback(singleEmitter, controller);
                    socket.h("mdm[uploadTarget]", (JSONObject) obj, callback);
                    break;
                }
            default:
                WifiManager wifiManager = (WifiManager) obj2;
                // Only scan-result broadcasts are matched by this filter.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
                // Wifi is switched on first if it is off, before the scan is requested.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                ScanReceiver scanReceiver = new ScanReceiver(singleEmitter, wifiManager);
                Context context = (Context) obj;
                // The receiver is registered before startScan, so the results broadcast from this
                // scan can reach it.
                context.registerReceiver(scanReceiver, intentFilter);
                wifiManager.startScan();
                break;
        }
    }

    /**
     * Kind 0 builds a LibraryVersion named by first; every other kind runs a task node's step
     * inside a trace section named by first.
     */
    @Override
    public Object compute(ComputeContext computeContext) {
        switch (this.kind) {
            case 0: {
                Context context = (Context) computeContext.get(Context.class);
                String value;
                // The token of the task in second picks which value is read; every unlisted token
                // falls through to the installer name.
                switch (((DispatchTask) this.second).token) {
                    case 6: {
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        value = applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
                        break;
                    }
                    case 7: {
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        // The minimum SDK version is read only on API 24 or later; older releases
                        // yield "".
                        value = applicationInfo != null && Build.VERSION.SDK_INT >= 24
                                ? String.valueOf(applicationInfo.minSdkVersion) : "";
                        break;
                    }
                    case 8: {
                        int sdkInt = Build.VERSION.SDK_INT;
                        // Device types are checked in a fixed order of tv, watch, auto, then
                        // embedded (only on API 26 or later); the first match wins, and a device
                        // matching none yields "".
                        value = context.getPackageManager().hasSystemFeature("android.hardware.type.television")
                                ? "tv"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.watch")
                                ? "watch"
                                : context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")
                                ? "auto"
                                : sdkInt >= 26 && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")
                                ? "embedded" : "";
                        break;
                    }
                    default: {
                        String installerPackageName = context.getPackageManager()
                                .getInstallerPackageName(context.getPackageName());
                        // A null installer name yields ""; otherwise the name is passed through
                        // FirebaseCommonRegistrar.a first.
                        value = installerPackageName != null ? FirebaseCommonRegistrar.a(installerPackageName) : "";
                        break;
                    }
                }
                return new LibraryVersion((String) this.first, value);
            }
            default: {
                String sectionName = (String) this.first;
                TaskNode taskNode = (TaskNode) this.second;
                try {
                    // Closing the section in finally keeps trace sections balanced even when the
                    // step throws.
                    Trace.beginSection(sectionName);
                    return taskNode.step.compute(computeContext);
                } finally {
                    Trace.endSection();
                }
            }
        }
    }

    @Override
    public void run() {
        // Every kind follows the same path here.
        switch (this.kind) {
            default:
                SecureLinkController secureLinkController = (SecureLinkController) this.second;
                String str = (String) this.first;
                // The pending retry is cleared before anything else, whether or not activation
                // then happens.
                secureLinkController.retryTask = null;
                // Activation with the string in first happens only when the VPN is marked active
                // and no config is set yet.
                if (secureLinkController.vpnActive && secureLinkController.config == null) {
                    secureLinkController.activate(str);
                    return;
                }
                return;
        }
    }

    /**
     * Takes the string first and the kind second, an argument order unlike the other constructor;
     * the string becomes first and obj becomes second.
     */
    public TaskRouter(String str, int i, Object obj) {
        this.kind = i;
        this.second = obj;
        this.first = str;
    }
}
