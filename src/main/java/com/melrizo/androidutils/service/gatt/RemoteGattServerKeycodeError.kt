package com.melrizo.androidutils.service.gatt

import logging.Logger

internal class RemoteGattServerKeycodeError(
    val server: RemoteGattServer,
    private val keyCode: Int,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Only the error message is logged, not the stack trace.
        Logger.log(
            server.logTag, "executeKeycode keyCode: $keyCode error: ${error.message}"
        )
    }
}
