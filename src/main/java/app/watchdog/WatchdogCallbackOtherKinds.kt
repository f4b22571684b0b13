package app.watchdog

import android.os.SystemClock
import android.util.Log
import androidx.datastore.core.CorruptionException
import app.connectivity.ConfigPoller
import app.mdm.AppDependencies
import app.mdm2.MdmController
import app.tasks.PackageTasks
import com.melrizo.androidutils.service.MediaProjectionController
import network.NetworkWatcher
import app.device.SerialReader
import containers.ContainerCollection
import descriptors.GeneratedDescriptor
import sqlite.SqlDatabase
import stats.DailyUsageStore
import storage.DatabaseHolder

/**
 * The kinds of WatchdogCallback other than its two watchdog ticks; not built, kept for reference.
 * 0, 1, 5, 10 and the else branch are copies of library lambdas (firebase-sessions,
 * kotlinx-serialization, kotlin-stdlib, room, firebase-common). The program's own 2, 3, 6 and 7
 * now run at their callers (install repository, MdmController's reconnect, ConfigPoller's fetch
 * stamp, MediaProjectionRequester's timeout); 4 is the missing NetworkWatcher's tick.
 */
class WatchdogCallbackOtherKinds(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : (Any?) -> Any? {

    override fun invoke(arg1: Any?): Any? = when (kind) {
        0 -> run {
            val exception = arg1 as CorruptionException
            Log.w("FirebaseSessions", "CorruptionException in session data DataStore", exception)
            val instance = target as SessionStore
            // A corrupted store is answered with a session built fresh from the factory.
            WifiBackoffTracker(instance.sessionFactory.create(null), null, null)
        }
        1 -> run {
            val index = arg1 as Int
            val instance = target as GeneratedDescriptor
            "${instance.names[index]}: ${instance.elementDescriptor(index).serialName()}"
        }
        2 -> run {
            val path = arg1 as String
            val instance = target as AppDependencies
            PackageTasks.installApk(instance.context, "PackageInstaller", null, path)
        }
        3 -> run {
            val instance = target as MdmController
            // The flag is cleared before the host check, so a restart with no pending host is
            // dropped rather than retried.
            if (instance.pendingRestart) {
                instance.pendingRestart = false
                val host = instance.pendingTarget
                if (host != null) {
                    val existingSocket = instance.socket
                    // Reopens only when there is no socket or its b is false; otherwise the
                    // current socket is kept.
                    if (existingSocket == null || !existingSocket.b) {
                        instance.close()
                        instance.open(host, instance.socketOptionsProvider.build(true))
                    }
                }
            }
            Unit
        }
        4 -> run {
            val instance = target as NetworkWatcher
            instance.listener.onNetworkChange(SerialReader.networkState(instance.context))
            Unit
        }
        6 -> run {
            val instance = target as ConfigPoller
            // elapsedRealtime is monotonic, so the fetch time is not shifted by wall-clock
            // changes.
            instance.lastFetchTime = SystemClock.elapsedRealtime()
            Unit
        }
        7 -> run {
            val instance = target as MediaProjectionController
            instance.denyProjection(RuntimeException("Request timeout"))
            Unit
        }
        5 -> run {
            val instance = target as ContainerCollection
            // Keeps a collection that contains itself from recursing in toString.
            if (arg1 === instance) "(this Collection)"
            else arg1.toString()
        }
        10 -> run {
            val arg = arg1 as SqlDatabase
            val instance = target as DatabaseHolder
            instance.database = arg
            Unit
        }
        else -> run {
            val prefs = arg1 as androidx.datastore.preferences.core.a_2
            val instance = target as DailyUsageStore
            var found = 0L
            // Set-valued keys keep only today's entry, and keys whose set lacks today are removed.
            // Values of other types are left as they are.
            for ((key, value) in prefs.a()) {
                if (value is Set<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val strSet = value as Set<String>
                    val today = instance.formatDay(System.currentTimeMillis())
                    if (strSet.contains(today)) {
                        prefs.d(key, setOf(today))
                        found++
                    } else {
                        prefs.c(key)
                    }
                }
            }
            // countKey holds how many keys kept today's entry; it is removed instead of being
            // stored as 0.
            if (found == 0L) prefs.c(DailyUsageStore.countKey) else prefs.d(DailyUsageStore.countKey, found)
            null
        }
    }
}
