package com.melrizo.androidutils.rx.screenshotty

import capture.Screenshot
import io.reactivex.SingleEmitter

/** Forwards a captured screenshot to the bound emitter's success callback. */
@Suppress("TooGenericExceptionCaught", "DEPRECATION", "UNCHECKED_CAST")
internal class ScreenshotSuccessForwarder(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) :
    (Screenshot) -> Unit {

    /**
     * Only the receiver's class is checked at runtime; its Screenshot type argument is unchecked, and a
     * wrong receiver throws ClassCastException.
     */
    override fun invoke(screenshot: Screenshot) {
        (receiver as SingleEmitter<Screenshot>).onSuccess(screenshot)
    }
}
