/*
 * Packs several unrelated callbacks into one class chosen by kind, so an instance can act as an Rx
 * consumer, an Rx mapper, a database critical section or a cursor function. accept forwards to a
 * watchdog or command callback. apply either delegates to a wrapped function or turns cursor rows
 * into dropped-event records. execute runs event-store maintenance inside SQLite transactions or
 * schedules work. The target is cast on every call, so a kind paired with the wrong target type
 * fails with ClassCastException only when that method runs.
 */
package app.mdm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.mdm2.MdmCommandCallback;
import app.mdm2.MdmSourceFunction;
import app.watchdog.ConsumerAdapter;
import app.watchdog.WatchdogCallback;
import builders.MetricsBuilder;
import callbacks.IndexedCallback;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped$Reason;
import core.ObservableStream;
import eventstore.CleanableStore;
import eventstore.CursorFunction;
import eventstore.EventStore;
import eventstore.HealthMetricsStore;
import java.util.ArrayList;
import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;
import queries.RowHandler;
import rxfunctions.ValueConsumer;
import rxfunctions.ValueMapper;
import streams.FlowableStream;
import sync.CriticalSection;
import transport.context.TransportTarget;
import transport.model.LogEventBatch;
import uploader.UploadTask;
import uploader.WorkInitializer;

public final class CaseHandler implements ValueConsumer, ValueMapper, CriticalSection, CursorFunction {
    /**
     * Picks the branch in each method; a kind not listed in a switch takes its default branch, so
     * kind 29 reaches the cursor path in apply.
     */
    public final int kind;
    public final Object target;

    public CaseHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object obj) {
        // Only kind 22 goes to the watchdog callback; every other kind treats target as a command
        // callback.
        if (this.kind == 22) {
            ((WatchdogCallback) this.target).invoke(obj);
            return;
        }
        ((MdmCommandCallback) this.target).invoke(obj);
    }

    @Override
    public Object apply(Object obj) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
                // Kinds 0 to 2 share this path, and p0 must not be null.
                Intrinsics.checkNotNullParameter(obj, "p0");
                return (FlowableStream) ((ConsumerAdapter) this.target).invoke(obj);
            case 3:
                Intrinsics.checkNotNullParameter(obj, "p0");
                return (ObservableStream) ((RemoteActionFunction) this.target).invoke(obj);
            case 9:
                Intrinsics.checkNotNullParameter(obj, "p0");
                return (ObservableStream) ((MdmSourceFunction) this.target).invoke(obj);
            default:
                {
                    // Reached by kind 29 from case 26 of execute, whose query selects the count
                    // first and the transport name second, matching these column indexes.
                    Cursor cursor = (Cursor) obj;
                    EventStore store = (EventStore) this.target;
                    store.getClass();
                    // Each row holds the number of dropped events and their transport name.
                    while (cursor.moveToNext()) {
                        int count = cursor.getInt(0);
                        String transportName = cursor.getString(1);
                        store.recordDropped(count, LogEventDropped$Reason.MESSAGE_TOO_OLD, transportName);
                    }
                    // The result is the drops recorded in the store, so null is returned.
                    return null;
                }
        }
    }

    @Override
    public Object execute() {
        Object obj = this.target;
        switch (this.kind) {
            case 25:
                {
                    EventStore store = (EventStore) (HealthMetricsStore) obj;
                    store.getClass();
                    int defaultCode = LogEventBatch.defaultCode;
                    MetricsBuilder inMemoryBatch = new MetricsBuilder();
                    inMemoryBatch.window = null;
                    inMemoryBatch.entries = new ArrayList();
                    inMemoryBatch.globalState = null;
                    inMemoryBatch.appNamespace = "";
                    HashMap hashMap = new HashMap();
                    SQLiteDatabase database = store.database();
                    // setTransactionSuccessful is reached only if the row handling returns
                    // normally, and the finally block ends the transaction either way.
                    database.beginTransaction();
                    LogEventBatch logEventBatch;
                    try {
                        // Each row of the dropped-events table goes, with the map and the batch,
                        // to a RowHandler of kind 3; the value withCursor returns is cast to the
                        // batch that is returned.
                        logEventBatch = (LogEventBatch) EventStore.withCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new RowHandler(store, hashMap, inMemoryBatch, 3));
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return logEventBatch;
                }
            case 26:
                {
                    // Deletes events older than the configured age after recording them as dropped.
                    EventStore store = (EventStore) (CleanableStore) obj;
                    // With now at 90,000,000 ms and maxAgeMillis at 86,400,000, the cutoff is
                    // 3,600,000, so events stamped earlier are counted, then deleted.
                    long cutoff = store.clock.now() - store.config.maxAgeMillis;
                    SQLiteDatabase database = store.database();
                    database.beginTransaction();
                    int deleted;
                    try {
                        String[] args = {String.valueOf(cutoff)};
                        // The count runs before the delete, with the same args and inside the same
                        // transaction, so the drops recorded by kind 29 cover the rows the delete
                        // removes.
                        EventStore.withCursor(database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args), new CaseHandler(29, store));
                        deleted = database.delete("events", "timestamp_ms < ?", args);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    // The number of deleted rows is returned as an Integer.
                    return deleted;
                }
            case 27:
                {
                    EventStore store = (EventStore) ((UploadTask) obj).store;
                    SQLiteDatabase database = store.database();
                    database.beginTransaction();
                    try {
                        // Clearing the dropped counts and stamping the upload time share one
                        // transaction, so both take effect or neither does.
                        database.compileStatement("DELETE FROM log_event_dropped").execute();
                        database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.now()).execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return null;
                }
            default:
                {
                    WorkInitializer initializer = (WorkInitializer) obj;
                    // Each transport target the store query returns is handed to the scheduler
                    // with the same fixed arguments.
                    for (TransportTarget transportTarget : (Iterable<TransportTarget>) ((EventStore) initializer.store).query(new IndexedCallback(10))) {
                        initializer.scheduler.schedule(transportTarget, 1, false);
                    }
                    return null;
                }
        }
    }
}
