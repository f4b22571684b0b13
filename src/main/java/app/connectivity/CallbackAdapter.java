/*
 * Bridges Rx callbacks to Kotlin-style targets. Each instance holds an integer kind and a target
 * object, and each Rx entry point casts the target to the type that kind implies, then forwards to
 * its invoke. The two-argument apply ignores kind and always combines through a PairFunction. run
 * also ignores kind and always treats the target as a GeoConfigLoader. The kind must match the
 * target passed in, because a wrong pairing fails with ClassCastException when the callback is
 * called, not at construction.
 */
package app.connectivity;

import com.melrizo.androidutils.data.remote.RemoteControlFunction;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;

import app.work.ActionHandler;

import categories.CategoryListener;

import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import kotlin.Pair;

import app.connectivity.WifiLocationTask;

import pairs.PairFunction;

import results.Result;

import streams.Source;

import tasks.TaskCallback;

/**
 * Adapts Kotlin callbacks to Rx functional interfaces, selected by kind.
 */
public final class CallbackAdapter implements Consumer, Function, Action, BiFunction {
    /**
     * Set once at construction; kinds not listed in a switch take that switch's default branch.
     */
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object apply(Object p0, Object p1) {
        return (Pair) ((PairFunction) target).combine(p0, p1);
    }

    @Override
    public void accept(Object o) {
        // Kinds 0, 4 and 15, and every unlisted kind, route to a WifiLocationTask; the result of
        // invoke is dropped because Consumer returns nothing.
        switch (kind) {
            case 0: ((WifiLocationTask) target).invoke(o); break;
            case 1: ((TaskCallback) target).invoke(o); break;
            case 3: ((ActionHandler) target).invoke(o); break;
            case 4: ((WifiLocationTask) target).invoke(o); break;
            case 11: ((StreamMapper) target).invoke(o); break;
            case 15: ((WifiLocationTask) target).invoke(o); break;
            case 20: ((CategoryListener) target).invoke(o); break;
            case 29: ((PairingProbe) target).invoke(o); break;
            default: ((WifiLocationTask) target).invoke(o); break;
        }
    }

    @Override
    public Object apply(Object p0) {
        // Each case casts the target's result to the type the downstream Rx operator expects, so a
        // target returning another type fails here with ClassCastException.
        switch (kind) {
            case 2: return (Source) ((FetchMapper) target).invoke(p0);
            case 5: return (Source) ((FetchMapper) target).invoke(p0);
            case 6: return (Result) ((StreamMapper) target).invoke(p0);
            case 8: return (Source) ((WifiLocationTask) target).invoke(p0);
            case 9: return (Source) ((ActionHandler) target).invoke(p0);
            case 12: return (Result) ((StreamMapper) target).invoke(p0);
            case 13: return (Boolean) ((ActionHandler) target).invoke(p0);
            case 14: return (Source) ((WifiLocationTask) target).invoke(p0);
            case 16: return (Source) ((StreamMapper) target).invoke(p0);
            case 17: return (Source) ((StreamMapper) target).invoke(p0);
            case 18: return (Source) ((ActionHandler) target).invoke(p0);
            case 19: return (Source) ((ActionHandler) target).invoke(p0);
            // Kind 22 calls the listener only for its effect and answers the constant 2, boxed as
            // an Integer.
            case 22: ((CategoryListener) target).invoke(p0); return 2;
            case 23: return (Integer) ((WifiLocationTask) target).invoke(p0);
            case 24: return (Integer) ((WifiLocationTask) target).invoke(p0);
            case 25: return (Source) ((RemoteControlFunction) target).invoke(p0);
            case 26: return (Source) ((CategoryListener) target).invoke(p0);
            case 27: return (Source) ((CategoryListener) target).invoke(p0);
            case 28: return (String) ((CategoryListener) target).invoke(p0);
            default: return (Source) ((ProvisionCallback) target).invoke(p0);
        }
    }

    @Override
    public void run() {
        GeoConfigLoader loader = (GeoConfigLoader) target;
        EventLogger.logTextText(Tag.CFG, EventCode.CFG_APPLY, Level.DEBUG,
                "src", "geo", "ev", "stop");
        // Disposing and then clearing geoObserver stops the geo subscription; a null observer is
        // skipped, so a second run only logs.
        ConsumerSingleObserver observer = loader.geoObserver;
        if (observer != null) {
            DisposableHelper.dispose(observer);
        }
        loader.geoObserver = null;
    }
}
