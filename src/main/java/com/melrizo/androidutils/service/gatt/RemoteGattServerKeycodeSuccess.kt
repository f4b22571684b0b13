package com.melrizo.androidutils.service.gatt

import logging.Logger

internal class RemoteGattServerKeycodeSuccess(
    val server: RemoteGattServer,
    private val keyCode: Int
) : (Unit) -> Unit {
    /**
     * Only logs; the keycode result carries no value.
     */
    override fun invoke(result: Unit) {
        Logger.log(
            server.logTag, "executeKeycode keyCode: $keyCode success"
        )
    }
}
