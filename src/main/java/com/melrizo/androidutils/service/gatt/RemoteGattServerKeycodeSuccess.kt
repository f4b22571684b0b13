/*
 * Records a successful key code send in the event log with the server name and the key code;
 * unlike the failure path, it passes no level.
 */
package com.melrizo.androidutils.service.gatt

import app.ble.server.RemoteGattServer
import app.logging.EventLogger
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag

internal class RemoteGattServerKeycodeSuccess(
    val server: RemoteGattServer,
    private val keyCode: Int
) : (Unit) -> Unit {
    override fun invoke(result: Unit) {
        EventLogger.logPairsWithLong(
            Tag.PERIPH, EventCode.BR_TX, "srv", server.serverName, "ev", "keycode_ok", "code", keyCode.toLong()
        )
    }
}
