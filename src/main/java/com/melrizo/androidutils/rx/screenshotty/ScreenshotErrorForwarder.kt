package com.melrizo.androidutils.rx.screenshotty

import io.reactivex.SingleEmitter

/** Forwards a screenshot failure to the bound emitter. */
@Suppress("TooGenericExceptionCaught", "DEPRECATION")
internal class ScreenshotErrorForwarder(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) :
    (Throwable) -> Unit {

    /**
     * The failure is passed on unchanged; a receiver that is not a SingleEmitter throws ClassCastException
     * here.
     */
    override fun invoke(error: Throwable) {
        (receiver as SingleEmitter<*>).onError(error)
    }
}
