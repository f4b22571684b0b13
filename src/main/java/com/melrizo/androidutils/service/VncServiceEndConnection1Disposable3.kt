package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceEndConnection1Disposable3(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // The error is logged and not rethrown, so the caller continues.
        Logger.error(service.logTag, "endConnection error: ", e)
    }
}
