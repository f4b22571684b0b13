/*
 * Builds a fresh Triple on each call from the bound AppContextHolder's networkAuthStatus,
 * networkAuthDetail and networkProfileId, in that order.
 */
package com.melrizo.androidutils.service

import app.connectivity.AppContextHolder
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("TooGenericExceptionCaught", "DEPRECATION")
internal class RotationStatusSupplier(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    () -> Any? {

    override fun invoke(): Triple<*, *, *> {
        // A receiver that is not an AppContextHolder throws ClassCastException here.
        val holder = receiver as AppContextHolder
        return Triple(holder.networkAuthStatus, holder.networkAuthDetail, holder.networkProfileId)
    }
}
