package com.melrizo.androidutils.data.repository

import X2.c

internal object RenewPassword2 : (c<Throwable>) -> c<Long> {
    override fun invoke(flowable: c<Throwable>): c<Long> {
        // Unlike RegisterDevice1, errors are not combined with c.c(10). Each one goes straight to
        // RenewPassword2Delay.
        return flowable.b(
            RenewPassword2Delay
        )
    }
}
