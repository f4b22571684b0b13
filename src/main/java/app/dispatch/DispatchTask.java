package app.dispatch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import app.logging.EventLogger;

import capture.ScreenshotResult;

import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.concurrent.UiExecutor;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import components.InstanceFactory;
import components.LazyValue;

import container.ComponentLookup;

import deferred.ProviderHandler;
import deferred.ValueProvider;

import failures.ErrorCallback;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import lambdas.UnaryFunction;

import model.Placeholder;

import priority.PriorityCodes;

import reactive.RunAction;
import reactive.ValueConsumer;
import reactive.ValueMapper;

import storage.StoreFunction;

import support.ValueSink;

import tasks.FailureListener;

import transport.ContextRecord;

/**
 * One class serves many callback roles; kind picks the behaviour in each method, and a method only
 * does real work for the kinds its switch lists.
 */
public final class DispatchTask implements InstanceFactory, FailureListener, ValueConsumer, StoreFunction, ProviderHandler,
        ValueMapper, ErrorCallback, RunAction {
    public final int kind;

    public DispatchTask(int kind) {
        this.kind = kind;
    }

    public DispatchTask(int kind, UnaryFunction function) {
        this.kind = kind;
    }

    private final void skip(ValueProvider provider) {
    }

    @Override
    public void handle(ValueProvider provider) {
        switch (this.kind) {
            case 11:
                return;
            default:
                ValueSink.consume(provider.get());
                throw null;
        }
    }

    @Override
    public void onError(Exception exc) {
    }

    @Override
    public void accept(Object obj) {
        switch (this.kind) {
            case 5:
                return;
            case 21:
                return;
            default:
                return;
        }
    }

    @Override
    public Object apply(Object obj) {
        switch (this.kind) {
            case 10: {
                // Returns each transport context that has at least one stored event; distinct
                // keeps a context with many events from appearing more than once.
                Cursor cursor = ((SQLiteDatabase) obj).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[]{});
                try {
                    ArrayList arrayList = new ArrayList();
                    while (cursor.moveToNext()) {
                        ScreenshotResult builder = ContextRecord.newBuilder();
                        // Column indexes follow the SELECT list: 1 backend_name, 2 priority, 3
                        // extras; column 0 (_id) is selected but not read here.
                        builder.setName(cursor.getString(1));
                        builder.priority = PriorityCodes.fromCode(cursor.getInt(2));
                        String string = cursor.getString(3);
                        // Extras are stored as Base64 text; a NULL column stays null instead of
                        // becoming an empty array.
                        builder.extras = string == null ? null : Base64.decode(string, 0);
                        arrayList.add(builder.build());
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }
            case 12:
                return new Placeholder();
            case 19:
                return kotlin.collections.a_2.r();
            default: {
                // Any other kind expects a Throwable, logs only its simple class name and returns
                // the same result as kind 19.
                Throwable error = (Throwable) obj;
                EventLogger.logThreePairsPlain(Tag.MDM, EventCode.API_CALL, "op", "deviceConfig", "phase", "unpaired", "cause",
                        error.getClass().getSimpleName());
                return kotlin.collections.a_2.r();
            }
        }
    }

    @Override
    public void onFailure(Exception exc) {
        Log.e("FirebaseCrashlytics", "Error fetching settings.", exc);
    }

    @Override
    public Object create(ComponentLookup lookup) {
        switch (this.kind) {
            case 0: {
                Set set = lookup.getAll(LibraryVersion.class);
                // Double-checked lazy creation: the unlocked read is the fast path, and the second
                // read under the lock stops two threads from each creating an instance. This
                // relies on instance being volatile.
                MultiAdapter registrar = MultiAdapter.instance;
                if (registrar == null) {
                    synchronized (MultiAdapter.class) {
                        registrar = MultiAdapter.instance;
                        if (registrar == null) {
                            registrar = new MultiAdapter(0);
                            MultiAdapter.instance = registrar;
                        }
                    }
                }
                return new LibraryVersionSource(set, registrar);
            }
            case 2:
                return FirebaseSessionsRegistrar.b(lookup);
            case 3:
                return FirebaseSessionsRegistrar.a(lookup);
            case 13:
                return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
            case 14:
                return (ScheduledExecutorService) ExecutorsRegistrar.c_2.get();
            case 15:
                return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
            default: {
                // reading the field makes sure ExecutorsRegistrar is initialized
                LazyValue executor = ExecutorsRegistrar.a;
                return UiExecutor.INSTANCE;
            }
        }
    }

    @Override
    public void run() {
    }
}
