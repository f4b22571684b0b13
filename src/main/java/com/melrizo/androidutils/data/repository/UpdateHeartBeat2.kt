package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable
import io.reactivex.functions.Function

internal object UpdateHeartBeat2 : (Flowable<Throwable>) -> Flowable<Long> {
    override fun invoke(flowable: Flowable<Throwable>): Flowable<Long> {
        // There is no range(1, 10) step here, as in RenewPassword2. Each error goes straight to
        // UpdateHeartBeat2Delay.
        return flowable.flatMap(
            Function(UpdateHeartBeat2Delay::invoke)
        )
    }
}
