package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceActiveMediaProjection5(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // This only logs timer failures. The retry for that tick is lost.
        Logger.info(service.logTag, "active retry timer error: $e")
    }
}
