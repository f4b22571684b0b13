package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceSendAudit12(
        private val service: VncService
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        // This only logs the failure. The audit is not resent here.
        Logger.error(service.logTag, "sendAudit error: ", e)
    }
}
