package ota

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.scheduling.WorkerCallable

/** The OTA check: WorkerCallable case 2 (manifest, download, verify, apply), enqueued by [OtaHelper]. */
class OtaWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = WorkerCallable(2, this, applicationContext).call() as Result
}
