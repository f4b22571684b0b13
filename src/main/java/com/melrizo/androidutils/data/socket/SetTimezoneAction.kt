package com.melrizo.androidutils.data.socket

import com.melrizo.androidutils.service.DeviceService

internal class SetTimezoneAction(
    private val service: DeviceService
) : (Int) -> Any? {
    /**
     * The Int argument is ignored; applyTimezone's result is returned as is.
     */
    override fun invoke(usePuppetUserId: Int): Any? {
        return service.applyTimezone()
    }
}
