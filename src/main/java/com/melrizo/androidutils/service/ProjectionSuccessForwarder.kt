package com.melrizo.androidutils.service

import android.media.projection.MediaProjection
import kotlin.jvm.internal.FunctionReferenceImpl
import q3.m_2

/** Forwards a granted media projection to the bound emitter's success callback. */
@Suppress("UNCHECKED_CAST")
internal class ProjectionSuccessForwarder(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    (MediaProjection) -> Unit {

    /**
     * Only the receiver's class is checked at runtime; its MediaProjection type argument is
     * unchecked and is not verified here.
     */
    override fun invoke(p0: MediaProjection) {
        (receiver as m_2<MediaProjection>).d(p0)
    }
}
