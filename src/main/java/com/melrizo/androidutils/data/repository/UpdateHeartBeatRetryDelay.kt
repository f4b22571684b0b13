/*
 * Ignores the error and emits a single 0L after 60 seconds on the computation scheduler, giving a
 * one-minute wait per error.
 */
package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

internal object UpdateHeartBeatRetryDelay : (Throwable) -> Flowable<Long> {
    override fun invoke(t: Throwable): Flowable<Long> =
        Flowable.timer(60L, TimeUnit.SECONDS, Schedulers.computation())
}
