package com.melrizo.androidutils.data.repository

import io.reactivex.Flowable

object UnregisterDeviceRetry : (Flowable<Throwable>) -> Flowable<Long> {
    override fun invoke(flowable: Flowable<Throwable>): Flowable<Long> {
        // This follows the same pattern as RegisterDevice1, with a 4-second wait from
        // UnregisterDeviceRetryDelay.
        return flowable.zipWith(
            Flowable.range(1, 10),
            UnregisterDeviceRetryError
        ).flatMap(
            UnregisterDeviceRetryDelay
        )
    }
}
