/*
 * Ignores the error and emits once after 3600 seconds on the computation scheduler. Each error
 * that RenewPasswordRetry flatMaps therefore waits one hour.
 */
package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

internal object RenewPasswordRetryDelay : (Throwable) -> Flowable<Long> {
    override fun invoke(t: Throwable): Flowable<Long> =
        Flowable.timer(3600L, TimeUnit.SECONDS, Schedulers.computation())
}
