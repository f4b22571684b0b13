package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceUnregisterDevice2(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // This only logs the error. The device is not unregistered again.
        Logger.error(service.logTag, "unregisterDevice error: ", e)
    }
}
