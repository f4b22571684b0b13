package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceActiveMediaProjection3(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // This only logs projection errors. Nothing here retries or resets state.
        Logger.info(service.logTag, "active error: $e")
    }
}
