package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceRenewServerPassword12(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // This only logs the error. The old password stays in use.
        Logger.error(service.logTag, "renewServerPassword error: ", e)
    }
}
