package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceUpdateHeartbeat12(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // This only logs the error. The next heartbeat is not affected.
        Logger.error(service.logTag, "updateHeartbeat error: ", e)
    }
}
