/*
 * Binds and unbinds Android services through one process-wide instance. Before binding it looks up
 * the target package and refuses the bind when that package is flagged as stopped; a package the
 * package manager cannot find is not refused. Each ServiceConnection that is not a
 * DirectConnection is recorded in the connections map, mapped to itself, from bind until unbind.
 * The entry is removed again if the bind call returns false or throws. unbind releases the stored
 * instance for a tracked connection, passes any other connection straight to unbindService, and
 * ignores errors on both paths.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import contexts.ContextHolder;

import services.Checks;
import services.DirectConnection;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ConnectionTracker {
    /**
     * Monitor guarding only the lazy creation of instance.
     */
    public static final Object lock = new Object();
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully constructed tracker
     * published by another thread.
     */
    public static volatile ConnectionTracker instance = null;
    /**
     * Tracked connections, each key mapped to itself; it is written by bind and unbind and may be
     * touched from several threads.
     */
    public final ConcurrentHashMap connections = new ConcurrentHashMap();

    /**
     * Double-checked creation: the lock is taken only while instance is still null, so later calls
     * read the field without synchronizing.
     */
    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        ConnectionTracker connectionTracker = instance;
        Checks.checkNotNull(connectionTracker);
        return connectionTracker;
    }

    /**
     * Returns whether the system accepted the bind. str is used only in the duplicate-binding
     * warning, i10 is the bind flags value passed through unchanged, and a non-null executor is
     * used only on API 29 and above.
     */
    public final boolean bind(Context context, String str, Intent intent, ServiceConnection serviceConnection, int i10, Executor executor) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            // A NameNotFoundException is swallowed, so the bind still goes ahead for a package
            // that is not installed.
            try {
                // 0x200000 is ApplicationInfo.FLAG_STOPPED
                if ((ContextHolder.of(context).context.getPackageManager().getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        boolean z6;
        // Non-DirectConnection connections are tracked so that unbind can later find the stored
        // instance.
        if (!(serviceConnection instanceof DirectConnection)) {
            ConcurrentHashMap concurrentHashMap = this.connections;
            // putIfAbsent keeps the first stored instance; an equal connection bound later is not
            // stored again, and the earlier instance is returned.
            ServiceConnection serviceConnection2 = (ServiceConnection) concurrentHashMap.putIfAbsent(serviceConnection, serviceConnection);
            // Warns only when an equal but distinct object is already stored; binding the very
            // same object twice gets itself back here and logs nothing.
            if (serviceConnection2 != null && serviceConnection != serviceConnection2) {
                Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", serviceConnection, str, intent.getAction()));
            }
            if (executor == null) {
                executor = null;
            }
            // The executor overload of bindService exists only from API 29, so older devices, or
            // calls with no executor, use the three-argument form.
            z6 = Build.VERSION.SDK_INT >= 29 && executor != null;
            try {
                if (z6) {
                    z6 = context.bindService(intent, i10, executor, serviceConnection);
                } else {
                    z6 = context.bindService(intent, serviceConnection, i10);
                }
                // A refused bind must not leave an entry behind, or a later unbind would release a
                // connection that was never bound.
                if (!z6) {
                    concurrentHashMap.remove(serviceConnection, serviceConnection);
                }
            } catch (Throwable th) {
                // The same cleanup applies when bindService throws, for example a
                // SecurityException; the error is then rethrown to the caller.
                concurrentHashMap.remove(serviceConnection, serviceConnection);
                throw th;
            }
        } else {
            // DirectConnection instances skip the map entirely, so they are never reported as
            // duplicates and never tracked.
            if (executor == null) {
                executor = null;
            }
            z6 = Build.VERSION.SDK_INT >= 29 && executor != null;
            if (z6) {
                return context.bindService(intent, i10, executor, serviceConnection);
            }
            return context.bindService(intent, serviceConnection, i10);
        }
        return z6;
    }

    /**
     * For a tracked connection, the stored instance is unbound and the entry is removed even if
     * unbinding fails. Every other connection is unbound directly. IllegalArgumentException,
     * IllegalStateException and NoSuchElementException are ignored, so unbinding something not
     * bound is silent.
     */
    public final void unbind(Context context, ServiceConnection serviceConnection) {
        if (!(serviceConnection instanceof DirectConnection)) {
            ConcurrentHashMap concurrentHashMap = connections;
            if (concurrentHashMap.containsKey(serviceConnection)) {
                try {
                    // Unbinds the instance recorded at bind time, which may be an equal but
                    // different object from the argument.
                    ServiceConnection serviceConn = (ServiceConnection) concurrentHashMap.get(serviceConnection);
                    try {
                        context.unbindService(serviceConn);
                    } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
                    }
                } finally {
                    // Removal sits in finally, so the entry is cleared whatever unbindService
                    // does.
                    concurrentHashMap.remove(serviceConnection);
                }
                // Returning here keeps a tracked connection from being unbound a second time by
                // the direct path below.
                return;
            }
        }
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
        }
    }
}
