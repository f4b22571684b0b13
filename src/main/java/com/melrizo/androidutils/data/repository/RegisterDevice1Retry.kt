/*
 * Ignores the error it receives and returns c.g called with 4 seconds and f_2.b.
 */
package com.melrizo.androidutils.data.repository

import X2.c
import java.util.concurrent.TimeUnit
import q3.f_2

internal object RegisterDevice1Retry : (Throwable) -> c<Long> {
    override fun invoke(error: Throwable): c<Long> =
        c.g(4L, TimeUnit.SECONDS, f_2.b)
}
