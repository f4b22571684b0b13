/*
 * Follows the same shape as RegisterDevice1. The error stream goes through j with c.c(10) and
 * RegisterDevice2RetryError, then through b with RegisterDevice2RetryDelay.
 */
package com.melrizo.androidutils.data.repository

import X2.c

internal object RegisterDevice2Retry : (c<Throwable>) -> c<Long> {
    override fun invoke(flowable: c<Throwable>): c<Long> {
        return flowable.j(
            c.c(10),
            RegisterDevice2RetryError
        ).b(
            RegisterDevice2RetryDelay
        )
    }
}
