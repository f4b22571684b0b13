package com.melrizo.androidutils.service

import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

internal object RetryDelay : (Throwable) -> Publisher<Long> {

    /**
     * Every resubscription is delayed four seconds, whatever the error was.
     */
    override fun invoke(error: Throwable) = Flowable.timer(4, TimeUnit.SECONDS, Schedulers.computation())
}
