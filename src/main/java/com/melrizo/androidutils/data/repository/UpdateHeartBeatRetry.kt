package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal object UpdateHeartBeatRetry : (Flowable<Throwable>) -> Flowable<Long> {
    override fun invoke(flowable: Flowable<Throwable>): Flowable<Long> {
        // There is no range(1, 10) step here, as in RenewPasswordRetry. Each error goes straight to
        // UpdateHeartBeatRetryDelay.
        return flowable.flatMap(
            Function(UpdateHeartBeatRetryDelay::invoke)
        )
    }
}
