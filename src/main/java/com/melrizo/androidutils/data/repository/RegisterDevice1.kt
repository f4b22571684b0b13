/*
 * Turns a stream of errors into a stream of Long values. It does this by passing the stream to j
 * with c.c(10) and RegisterDevice1Error, then to b with RegisterDevice1Retry.
 */
package com.melrizo.androidutils.data.repository

import X2.c

internal object RegisterDevice1 : (c<Throwable>) -> c<Long> {
    override fun invoke(flowable: c<Throwable>): c<Long> {
        return flowable.j(
            c.c(10),
            RegisterDevice1Error
        ).b(
            RegisterDevice1Retry
        )
    }
}
