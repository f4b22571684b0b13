/*
 * Ignores the error and returns c.g with a 4-second amount and f_2.b, matching
 * RegisterDevice1Retry.
 */
package com.melrizo.androidutils.data.repository

import X2.c
import java.util.concurrent.TimeUnit
import q3.f_2

internal object RegisterDevice2RetryDelay : (Throwable) -> c<Long> {
    override fun invoke(t: Throwable): c<Long> =
        c.g(4L, TimeUnit.SECONDS, f_2.b)
}
