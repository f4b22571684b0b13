package com.melrizo.androidutils.rx.screenshotty

import kotlin.jvm.internal.FunctionReferenceImpl
import n3.a_2
import q3.m_2

/** Forwards a captured screenshot to the bound emitter's success callback. */
@Suppress("TooGenericExceptionCaught", "DEPRECATION", "UNCHECKED_CAST")
internal class ScreenshotSuccessForwarder(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    (a_2) -> Unit {

    /**
     * Only the receiver's class is checked at runtime; its a_2 type argument is unchecked, and a
     * wrong receiver throws ClassCastException.
     */
    override fun invoke(p0: a_2) {
        (receiver as m_2<a_2>).d(p0)
    }
}
