package com.melrizo.androidutils.service

internal class VncServiceActiveMediaProjection4(
        private val service: VncService
) : (Long) -> Unit {

    override fun invoke(it: Long) {
        val deviceUuid = service.deviceUuid
        // A tick is ignored if the service stopped or lost its device id meanwhile.
        if (service.isDestroyed || deviceUuid == null || !service.isActive) return
        service.retry()
    }
}
