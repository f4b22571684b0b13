package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal object RenewPasswordRetry : (Flowable<Throwable>) -> Flowable<Long> {
    override fun invoke(flowable: Flowable<Throwable>): Flowable<Long> {
        // Unlike RegisterDevice1, errors are not zipped with range(1, 10). Each one goes straight to
        // RenewPasswordRetryDelay.
        return flowable.flatMap(
            Function(RenewPasswordRetryDelay::invoke)
        )
    }
}
