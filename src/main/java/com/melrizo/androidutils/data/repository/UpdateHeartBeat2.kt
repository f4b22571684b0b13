package com.melrizo.androidutils.data.repository

import X2.c

internal object UpdateHeartBeat2 : (c<Throwable>) -> c<Long> {
    override fun invoke(flowable: c<Throwable>): c<Long> {
        // There is no c.c(10) step here, as in RenewPassword2. Each error goes straight to
        // UpdateHeartBeat2Delay.
        return flowable.b(
            UpdateHeartBeat2Delay
        )
    }
}
