package com.melrizo.androidutils.service

import io.reactivex.SingleEmitter

/** Forwards a media projection failure to the bound emitter. */
internal class ProjectionErrorForwarder(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) :
    (Throwable) -> Unit {

    /**
     * The failure is passed on unchanged; a receiver that is not a SingleEmitter throws ClassCastException.
     */
    override fun invoke(error: Throwable) {
        (receiver as SingleEmitter<*>).onError(error)
    }
}
