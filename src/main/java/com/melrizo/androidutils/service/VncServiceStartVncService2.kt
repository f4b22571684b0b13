package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceStartVncService2(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // This only logs the failure. The server is not started.
        Logger.error(service.logTag, "startVncService failed", e)
    }
}
