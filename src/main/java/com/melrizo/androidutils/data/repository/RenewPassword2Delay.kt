package com.melrizo.androidutils.data.repository

import X2.c
import java.util.concurrent.TimeUnit
import q3.f_2

internal object RenewPassword2Delay : (Throwable) -> c<Long> {
    /**
     * 3600 seconds is one hour per error.
     */
    override fun invoke(t: Throwable): c<Long> =
        c.g(3600L, TimeUnit.SECONDS, f_2.b)
}
