package com.melrizo.androidutils.service

import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

internal object RetryWithDelay : (Flowable<Throwable>) -> Flowable<Long> {

    /**
     * Zipping with range(1, 10) caps the retries at ten. Each error waits four seconds first.
     */
    override fun invoke(errors: Flowable<Throwable>) = errors.zipWith(Flowable.range(1, 10),
            BiFunction(DropAttemptIndex::invoke))
            .flatMap(Function(RetryDelay::invoke))
}
