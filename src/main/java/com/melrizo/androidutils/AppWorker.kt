package com.melrizo.androidutils

import android.content.Context

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import io.reactivex.Single

import java.util.concurrent.TimeUnit

import io.reactivex.android.schedulers.AndroidSchedulers

class AppWorker(context: Context, workerParams: WorkerParameters) : RxWorker(context, workerParams){

    // Waits one second, then lets the app check its state and recover if needed, then runs the
    // daily evaluation (DailyEvaluation), which reboots or queues the next run.
    override fun createWork(): Single<Result> {
        // Recovery needs the App instance; any other application context throws rather than
        // returning a failure result.
        if (applicationContext is App){
            val app = applicationContext as App
            // The delay runs on the main thread, so checkAndRecover runs there too.
            return Single.timer(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map { true }
                .map { _ ->
                    app.checkAndRecover()
                    DailyEvaluation(this, app).run()
                    // Success is only emitted after checkAndRecover returns; an exception in it
                    // errors the Single instead.
                    Result.success()
                }
        }
        else throw Exception("Application context error!!!")
    }
}
