package app.watchdog

import android.util.Log
import androidx.datastore.core.CorruptionException
import containers.ContainerCollection
import descriptors.GeneratedDescriptor
import sqlite.SqlDatabase
import stats.DailyUsageStore
import storage.DatabaseHolder

/**
 * The kinds of WatchdogCallback that are copies of library lambdas (firebase-sessions,
 * kotlinx-serialization, kotlin-stdlib, room, firebase-common); not built, kept for reference.
 */
class WatchdogCallbackLibraryKinds(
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
