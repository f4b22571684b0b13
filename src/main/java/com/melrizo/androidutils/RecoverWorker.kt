/*
 * Runs as a synchronous WorkManager job on a background thread. It checks whether the app's
 * service is alive: a dead service is logged as a recover event and restarted, while a live one is
 * handed to the app's own check-and-recover step.
 */
package com.melrizo.androidutils

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import app.logging.EventLogger

import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag

class RecoverWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams){

    // Restarts the service when it is dead, otherwise lets the app check and recover.
    override fun doWork(): Result {
        val context = applicationContext
        // A context that is not App ends the job as failed, with no logging or restart.
        val app = context as? App ?: return Result.failure()
        if (!app.isServiceRunning()) {
            EventLogger.logTwoPairs(
                Tag.PROC, EventCode.WD_FIRE,
                "ev", "recover",
                "what", "service_dead"
            )
            app.runService(10_000)
        } else {
            app.checkAndRecover()
        }
        // Success is returned on both branches, so WorkManager never retries this run.
        return Result.success()
    }
}
