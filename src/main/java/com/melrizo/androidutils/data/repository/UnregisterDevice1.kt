package com.melrizo.androidutils.data.repository

import X2.c

internal object UnregisterDevice1 : (c<Throwable>) -> c<Long> {
    override fun invoke(flowable: c<Throwable>): c<Long> {
        // This follows the same pattern as RegisterDevice1, with a 4-second wait from
        // UnregisterDevice1Delay.
        return flowable.j(
            c.c(10),
            UnregisterDevice1Error
        ).b(
            UnregisterDevice1Delay
        )
    }
}
