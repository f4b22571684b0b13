package com.melrizo.androidutils.data.repository

import X2.c
import java.util.concurrent.TimeUnit
import q3.f_2

internal object UpdateHeartBeat2Delay : (Throwable) -> c<Long> {
    /**
     * 60 seconds is one minute per error.
     */
    override fun invoke(t: Throwable): c<Long> =
        c.g(60L, TimeUnit.SECONDS, f_2.b)
}
