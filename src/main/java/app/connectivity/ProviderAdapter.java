/*
 * Works like CallbackAdapter for a second set of callback types, and also acts as the registry
 * factory for Repository. The kind fixed at construction picks the cast in accept and apply, and
 * unlisted kinds fall to the default branch, so kind and target must agree or the call fails with
 * ClassCastException. For create, the same target field instead holds the Qualified key for the
 * repository's Executor.
 */
package app.connectivity;

import android.content.Context;

import com.melrizo.androidutils.data.remote.RemoteControlFunction;

import app.dispatch.Dispatcher;

import app.work.ActionHandler;

import components.Container;

import handlers.Handler;

import identity.AppIdentity;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.Executor;

import kotlin.Pair;

import registry.ComponentFactory;
import registry.Qualified;

import store.Codec;
import store.Repository;

import sync.SyncCallback;

/**
 * Adapts callbacks to Rx interfaces by kind and creates the repository component.
 */
public final class ProviderAdapter implements Consumer, Function, ComponentFactory {
    public final int kind;
    public final Object target;

    public ProviderAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object o) {
        // Kind 20 and every unlisted kind share the Handler branch; the results of invoke are
        // dropped.
        switch (kind) {
            case 0: ((RemoteControlFunction) target).invoke(o); break;
            case 2: ((VpnHealthHandler) target).invoke(o); break;
            case 3: ((TunnelCallback) target).invoke(o); break;
            case 5: ((VpnHealthHandler) target).invoke(o); break;
            case 6: ((TunnelCallback) target).invoke(o); break;
            case 7: ((VpnHealthHandler) target).invoke(o); break;
            case 8: ((RemoteControlFunction) target).invoke(o); break;
            case 9: ((VpnStatusCallback) target).invoke(o); break;
            case 10: ((VpnStatusCallback) target).invoke(o); break;
            case 11: ((TunnelCallback) target).invoke(o); break;
            case 13: ((VpnHealthHandler) target).invoke(o); break;
            case 14: ((VpnHealthHandler) target).invoke(o); break;
            case 15: ((ProvisionCallback) target).invoke(o); break;
            case 16: ((LinkCallback) target).invoke(o); break;
            case 17: ((ActionHandler) target).invoke(o); break;
            case 18: ((SyncCallback) target).invoke(o); break;
            case 19: ((SyncCallback) target).invoke(o); break;
            case 20: ((Handler) target).invoke(o); break;
            default: ((Handler) target).invoke(o); break;
        }
    }

    @Override
    public Object apply(Object o) {
        // Only the result type is checked here. VpnHealthHandler kinds 1 and 3 yield Long and kind
        // 6 yields a Pair, so the handler passed in must return what this cast expects.
        switch (kind) {
            case 1: return (Long) ((VpnHealthHandler) target).invoke(o);
            case 4: return (Long) ((VpnHealthHandler) target).invoke(o);
            default: return (Pair) ((VpnHealthHandler) target).invoke(o);
        }
    }

    @Override
    public Object create(Container c) {
        // Context, the app id and the qualified Executor are read from the container when create
        // runs, while Codec arrives as a provider and Dispatcher as a set.
        return new Repository((Context) c.get(Context.class),
                ((AppIdentity) c.get(AppIdentity.class)).getAppId(),
                c.getProvider(Codec.class),
                c.getSet(Dispatcher.class),
                (Executor) c.getQualified((Qualified) target));
    }
}
