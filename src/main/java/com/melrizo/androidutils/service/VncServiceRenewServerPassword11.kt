package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceRenewServerPassword11(
        private val service: VncService
) : (String) -> Unit {

    override fun invoke(password: String) {
        Logger.debug(service.logTag, "renewServerPassword")
        // After destroy, a late password never reaches the server.
        if (service.isDestroyed) return
        service.vncServer.password = password
    }
}
