/*
 * The library kinds of the R8-merged app.dispatch.MultiAdapter (androidx.core, datastore, okhttp,
 * engine.io/socket.io, gson, firebase copies), split from it so that its kind 26, the OTA phase
 * store, builds on its own. Not built: the libraries come from the registry or no job needs them.
 */
package app.dispatch;

import accessibility.LegacyNodeProvider;
import accessibility.ModernNodeProvider;
import accessibility.NodeInfo;
import accessibility.NodeProviderHost;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.datastore.core.CorruptionException;

import app.analytics.AnalyticsListener;
import app.connectivity.DeviceStateSupplier;
import app.scheduling.PrefsHelper;

import capture.ContentHolder;
import capture.ScreenshotResult;

import connection.ConnectionCache;
import connection.HttpCall;

import contentinfo.ContentBuilder;
import contentinfo.ContentView;
import contentinfo.ContentWrapper;

import datastate.CorruptionCallback;
import datastate.DataState;
import datastate.ErrorState;
import datastate.FinalState;
import datastate.InitialState;
import datastate.StoreState;

import engine.PacketCallback;

import flowsupport.NullMarkers;

import http.HttpBody;
import http.HttpCallback;
import http.HttpResponse;
import http.HttpRoute;

import io.socket.client.SocketIOException;
import io.socket.engineio.client.Transport$ReadyState;

import j$.util.DesugarCollections;
import j$.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import keys.CacheKey;

import kotlin.NoWhenBranchMatchedException;

import kotlinx.coroutines.flow.g_2;

import lambdas.UnaryFunction;

import managers.ManagerHolder;

import markers.Marker;

import messaging.MessageCallback;

import observers.ObserverSource;

import packets.EnginePacket;

import platform.ContentInfoBuilders;
import platform.HandlerCreator;

import reconnect.ReconnectTask;

import reflection.ObjectFactory;

import registry.ListenerRegistry;

import retry.RetryCounter;

import kotlin.jvm.internal.Intrinsics;

import sockets.ReconnectCallback;

import taskrunner.TaskScheduler;

import text.TextViewHelper;

import transports.EngineTransport;
import transports.PollRequest;

import types.TypeKey;

import work.threading.NamedThreadFactory;

/**
 * Behaviour depends on kind, and delegate holds a different object per kind. Each method casts
 * delegate to the type its matching constructor stored, so calling a method meant for another kind
 * throws ClassCastException.
 */
public class MultiAdapterLibraryKinds implements PacketCallback, ObjectFactory, ContentBuilder, ContentView, ReconnectCallback,
        NodeProviderHost, CorruptionCallback, HttpCallback {
    public static volatile MultiAdapter instance;
    public static MultiAdapter defaultAdapter;
    public final int kind;
    public final Object delegate;

    public MultiAdapterLibraryKinds(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * kind and delegate are assigned before the listener is registered, so the listener never sees
     * this object with unset fields.
     */
    public MultiAdapterLibraryKinds(ListenerRegistry registry, PrefsHelper prefsHelper) {
        this.kind = 24;
        this.delegate = prefsHelper;
        registry.addListener(new AnalyticsListener(this));
    }

    public MultiAdapterLibraryKinds(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: {
                Looper mainLooper = Looper.getMainLooper();
                Handler handler;
                // Builds an asynchronous main-thread Handler. Before API 28 the three-argument
                // constructor is reached by reflection; if it can't be found or invoked, a plain
                // synchronous Handler is used instead.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerCreator.createAsync(mainLooper);
                } else {
                    try {
                        handler = (Handler) Handler.class
                                .getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class)
                                .newInstance(mainLooper, null, Boolean.TRUE);
                    } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                        handler = new Handler(mainLooper);
                    } catch (InvocationTargetException e) {
                        // The constructor itself threw, so its own exception is rethrown unchanged
                        // where possible rather than the reflective wrapper.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new RuntimeException(cause);
                    }
                }
                this.delegate = handler;
                return;
            }
            case 8:
                if (Build.VERSION.SDK_INT >= 26) {
                    this.delegate = new ModernNodeProvider(this);
                } else {
                    this.delegate = new LegacyNodeProvider(this);
                }
                return;
            case 12:
                this.delegate = new Object();
                new Handler(Looper.getMainLooper(), new MessageCallback(0, this));
                return;
            case 14:
                // Backs lookup(), which expects a TypeKey mapped to a map from CacheKey to value.
                this.delegate = new ConcurrentHashMap<>(16);
                return;
            case 16:
                this.delegate = new AtomicInteger(0);
                return;
            case 17:
                this.delegate = new g_2(InitialState.INSTANCE);
                return;
            case 18: {
                TimeUnit unit = TimeUnit.MINUTES;
                this.delegate = new ConnectionCache(TaskScheduler.DEFAULT, unit);
                return;
            }
            case 25:
                // Insertion-ordered set used by removeRoute.
                this.delegate = new LinkedHashSet<>();
                return;
            default:
                // Every other kind, including 0, gets a plain HashSet, which getRoutes expects.
                this.delegate = new HashSet<>();
                return;
        }
    }

    public MultiAdapterLibraryKinds(boolean initial) {
        this.kind = 23;
        this.delegate = new AtomicBoolean(initial);
    }

    public MultiAdapterLibraryKinds(ObserverSource source) {
        this.kind = 7;
        this.delegate = new CopyOnWriteArrayList<>();
        new HashMap<>();
    }

    public MultiAdapterLibraryKinds(TextView view) {
        this.kind = 28;
        this.delegate = new TextViewHelper(view);
    }

    public MultiAdapterLibraryKinds(EditText text) {
        this.kind = 27;
        this.delegate = new PrefsHelper(text);
    }

    public MultiAdapterLibraryKinds(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 9;
        // ContentHolder on API 25 and above, ScreenshotResult below.
        if (Build.VERSION.SDK_INT >= 25) {
            this.delegate = new ContentHolder(contentUri, description, linkUri);
        } else {
            this.delegate = new ScreenshotResult(contentUri, description, linkUri);
        }
    }

    public MultiAdapterLibraryKinds(NamedThreadFactory threadFactory) {
        this.kind = 22;
        // No core threads and a SynchronousQueue: each task is handed straight to a thread, a new
        // thread starts when none is idle, and idle threads end after 60 seconds. The thread count
        // has no bound.
        this.delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    public MultiAdapterLibraryKinds(ContentInfo contentInfo) {
        this.kind = 6;
        this.delegate = Objects.requireNonNull(contentInfo);
    }

    public MultiAdapterLibraryKinds(ClipData clipData, int source) {
        this.kind = 5;
        this.delegate = ContentInfoBuilders.newBuilder(clipData, source);
    }

    /**
     * Applies a new store state, retrying until the compare-and-set succeeds.
     */
    public void updateState(StoreState newState) {
        g_2 stateFlow;
        Object next;
        Object current;
        do {
            stateFlow = (g_2) this.delegate;
            next = NullMarkers.NULL;
            // NullMarkers.NULL stands for a stored null; it is mapped to null for the checks below
            // and back to the marker before the write.
            current = g_2.e.get(stateFlow);
            if (current == next) {
                current = null;
            }
            StoreState state = (StoreState) current;
            // From InitialState or FinalState the new state always replaces the current one. A
            // DataState is replaced only by a strictly higher version: with stored version 3, a
            // new version 3 keeps the old state and a new version 4 replaces it. An ErrorState is
            // kept; any other value throws.
            if (state instanceof FinalState ? false : !Intrinsics.areEqual(state, InitialState.INSTANCE)) {
                if (!(state instanceof DataState)) {
                    if (!(state instanceof ErrorState)) {
                        throw new NoWhenBranchMatchedException();
                    }
                } else {
                    int version = state.version;
                    if (newState.version > version) {
                        state = newState;
                    }
                }
            } else {
                state = newState;
            }
            // When nothing changes, the same value is written back. The loop repeats while
            // stateFlow.h(current, next) returns false, recomputing from a fresh read each time.
            if (current == null) {
                current = next;
            }
            if (state != null) {
                next = state;
            }
        } while (!stateFlow.h(current, next));
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.delegate).getClip();
    }

    @Override
    public Object handleCorruption(CorruptionException exception) {
        return ((UnaryFunction) this.delegate).invoke(exception);
    }

    @Override
    public ContentWrapper build() {
        return new ContentWrapper(new MultiAdapter(((ContentInfo.Builder) this.delegate).build()));
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoBuilders.setExtras((ContentInfo.Builder) this.delegate, bundle);
    }

    @Override
    public void onFailure(HttpCall call, IOException iOException) {
        Object[] args = {iOException};
        ((PollRequest) this.delegate).emit("error", args);
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.delegate).getFlags();
    }

    @Override
    public ContentInfo unwrap() {
        return (ContentInfo) this.delegate;
    }

    @Override
    public void onResponse(HttpCall call, HttpResponse response) {
        PollRequest request = (PollRequest) this.delegate;
        request.response = response;
        request.emit("responseHeaders", response.headers.toMap());
        // The finally closes the response on every path, including when reading the body fails.
        try {
            // Headers are always emitted first, then either data followed by success, or a single
            // error. An unsuccessful response reports its status code as the IOException message,
            // e.g. "404".
            if (response.isSuccessful()) {
                HttpBody body = request.response.body;
                try {
                    request.emit("data", body.string());
                    request.emit("success");
                } catch (IOException iOException) {
                    request.emit("error", iOException);
                }
            } else {
                request.emit("error", new IOException(Integer.toString(response.code)));
            }
        } finally {
            response.close();
        }
    }

    @Override
    public void setLinkUri(Uri uri) {
        ContentInfoBuilders.setLinkUri((ContentInfo.Builder) this.delegate, uri);
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.delegate).getSource();
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoBuilders.setFlags((ContentInfo.Builder) this.delegate, flags);
    }

    @Override
    public Object construct() {
        Constructor constructor = (Constructor) this.delegate;
        try {
            // A null argument array calls the no-argument constructor.
            return constructor.newInstance((Object[]) null);
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
        } catch (InvocationTargetException e) {
            // Unwrapped so that the constructor's own exception becomes the cause, not the
            // reflective wrapper.
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e.getTargetException());
        } catch (IllegalAccessException e) {
            // An access failure is treated as a condition that should not occur and surfaces as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    public void onReconnect(SocketIOException error) {
        ReconnectTask task = (ReconnectTask) this.delegate;
        // A non-null error means the attempt failed and is reported as reconnect_error; null means
        // success.
        if (error != null) {
            io.socket.client.c.t.fine("reconnect attempt error");
            io.socket.client.c manager = (io.socket.client.c) ((ManagerHolder) task.holder).manager;
            manager.e = false;
            manager.t();
            ((io.socket.client.c) ((ManagerHolder) task.holder).manager).h("reconnect_error", error);
        } else {
            io.socket.client.c.t.fine("reconnect success");
            io.socket.client.c manager = (io.socket.client.c) ((ManagerHolder) task.holder).manager;
            RetryCounter backoff = manager.h;
            // The count is read before it is reset, so the reconnect event carries how many
            // attempts it took, e.g. 3, while the counter starts again from 0.
            int reconnectCount = backoff.attempts;
            manager.e = false;
            backoff.attempts = 0;
            manager.h("reconnect", reconnectCount);
        }
    }

    public boolean handlePacket(EnginePacket packet) {
        EngineTransport transport = (EngineTransport) this.delegate;
        // An open packet while OPENING moves the transport to OPEN and makes it writable; "open"
        // is emitted before the same packet is also emitted as "packet".
        if (transport.readyState == Transport$ReadyState.OPENING && "open".equals(packet.type)) {
            transport.readyState = Transport$ReadyState.OPEN;
            transport.writable = true;
            transport.emit("open");
        }
        // A close packet ends handling: the state becomes CLOSED and false is returned. Every
        // other packet is forwarded and true is returned.
        if ("close".equals(packet.type)) {
            transport.readyState = Transport$ReadyState.CLOSED;
            transport.emit("close");
            return false;
        } else {
            transport.emit("packet", packet);
            return true;
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 6:
                // Only kind 6 holds a ContentInfo to show; every other kind uses the default
                // Object form.
                return "ContentInfoCompat{" + (ContentInfo)this.delegate + "}";
        }
        return super.toString();
    }

    public synchronized void removeRoute(HttpRoute route) {
        ((LinkedHashSet)this.delegate).remove(route);
    }

    public NodeInfo getOverride(int id) {
        return null;
    }

    public NodeInfo getFallback(int id) {
        return null;
    }

    public Object lookup(TypeKey descriptor, CacheKey key) {
        // Two-level lookup; an unknown descriptor or key yields null.
        Map providerMap = (Map) ((ConcurrentHashMap) this.delegate).get(descriptor);
        return providerMap != null ? providerMap.get(key) : null;
    }

    public StoreState getState() {
        g_2 mutableStateFlow = (g_2)this.delegate;
        Marker nullMarker = NullMarkers.NULL;
        // The marker for a stored null is returned as null.
        Object value = g_2.e.get(mutableStateFlow);
        return (StoreState) (value == nullMarker ? null : value);
    }

    public void syncBarrier() {
        // only waits until the current holder of the lock releases it
        synchronized (this.delegate) {
        }
    }

    public Set getRoutes() {
        synchronized ((HashSet)this.delegate) {
            return DesugarCollections.unmodifiableSet((HashSet)this.delegate);
        }
    }

    public boolean handleCommand(int action, int extra, Bundle metadata) {
        return false;
    }
}
