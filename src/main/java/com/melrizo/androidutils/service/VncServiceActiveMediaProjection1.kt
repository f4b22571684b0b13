package com.melrizo.androidutils.service

import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

internal object VncServiceActiveMediaProjection1 : (Flowable<Throwable>) -> Flowable<Long> {

    /**
     * Zipping with range(1, 10) caps the retries at ten. Each error waits four seconds first.
     */
    override fun invoke(it: Flowable<Throwable>) = it.zipWith(Flowable.range(1, 10),
            BiFunction(VncServiceActiveMediaProjection11::invoke))
            .flatMap(Function(VncServiceActiveMediaProjection12::invoke))
}
