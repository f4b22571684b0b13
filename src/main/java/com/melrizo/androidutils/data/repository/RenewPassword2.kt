package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal object RenewPassword2 : (Flowable<Throwable>) -> Flowable<Long> {
    override fun invoke(flowable: Flowable<Throwable>): Flowable<Long> {
        // Unlike RegisterDevice1, errors are not zipped with range(1, 10). Each one goes straight to
        // RenewPassword2Delay.
        return flowable.flatMap(
            Function(RenewPassword2Delay::invoke)
        )
    }
}
