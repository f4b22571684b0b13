/*
 * Emits a single 0L after 4 seconds on the computation scheduler, whatever the error.
 * UnregisterDeviceRetry flatMaps each paired error into this timer.
 */
package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers

internal object UnregisterDeviceRetryDelay : (Throwable) -> Flowable<Long> {
    override fun invoke(t: Throwable): Flowable<Long> =
        Flowable.timer(4L, TimeUnit.SECONDS, Schedulers.computation())
}
