package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable

object UnregisterDevice1 : (Flowable<Throwable>) -> Flowable<Long> {
    override fun invoke(flowable: Flowable<Throwable>): Flowable<Long> {
        // This follows the same pattern as RegisterDevice1, with a 4-second wait from
        // UnregisterDevice1Delay.
        return flowable.zipWith(
            Flowable.range(1, 10),
            UnregisterDevice1Error
        ).flatMap(
            UnregisterDevice1Delay
        )
    }
}
