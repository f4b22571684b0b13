package com.melrizo.androidutils.service

import android.media.projection.MediaProjection
import io.reactivex.SingleEmitter

/** Forwards a granted media projection to the bound emitter's success callback. */
@Suppress("UNCHECKED_CAST")
internal class ProjectionSuccessForwarder(
    arity: Int,
    private val receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) :
    (MediaProjection) -> Unit {

    /**
     * Only the receiver's class is checked at runtime; its MediaProjection type argument is
     * unchecked and is not verified here.
     */
    override fun invoke(projection: MediaProjection) {
        (receiver as SingleEmitter<MediaProjection>).onSuccess(projection)
    }
}
