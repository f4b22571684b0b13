package com.melrizo.androidutils.service

import kotlin.jvm.internal.FunctionReferenceImpl
import q3.m_2

/** Forwards a media projection failure to the bound emitter. */
internal class ProjectionErrorForwarder(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    (Throwable) -> Unit {

    /**
     * The failure is passed on unchanged; a receiver that is not an m_2 throws ClassCastException.
     */
    override fun invoke(p0: Throwable) {
        (receiver as m_2<*>).onError(p0)
    }
}
