package com.melrizo.androidutils.service

import logging.Logger

internal class VncServiceRetry1(
        private val service: VncService
) : (Long) -> Unit {

    override fun invoke(i: Long) {
        Logger.info(service.logTag, "retry::subscribe")
        // Offline ticks do nothing. The network receiver restarts capture on reconnect.
        if (!service.isConnected) return
        val deviceUuid = service.deviceUuid
        val projectionSession = service.projectionSession
        // Capture needs an active, live service with a device id and an existing session.
        if (service.isDestroyed || deviceUuid == null || !service.isActive || projectionSession == null) return
        service.startCapture(deviceUuid, projectionSession.display)
    }
}
