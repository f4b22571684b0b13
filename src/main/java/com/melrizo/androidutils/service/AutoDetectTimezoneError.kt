/*
 * Handles a failed timezone auto-detection by logging the error under the service tag, then
 * notifying the service.
 */
package com.melrizo.androidutils.service

import logging.AppLogger

class AutoDetectTimezoneError(private val service: TimezoneService) : (Throwable) -> Any {
    override fun invoke(error: Throwable): Any {
        AppLogger.log(service.tag, "autoDetectTimezoneInternal error: $error")
        service.onAutoDetectFailed()
        return Unit
    }
}
