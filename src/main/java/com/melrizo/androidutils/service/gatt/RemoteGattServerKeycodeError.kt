/*
 * Logs a failed key code send to the event log at error level, with the server name, the
 * exception's simple class name and the key code widened to a long.
 */
package com.melrizo.androidutils.service.gatt

import app.ble.server.RemoteGattServer
import app.logging.EventLogger
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag

internal class RemoteGattServerKeycodeError(
    val server: RemoteGattServer,
    private val keyCode: Int,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Only the kind of error is logged, not the stack trace.
        EventLogger.logThreePairsAndLong(
            Tag.PERIPH, EventCode.BR_TX, Level.ERROR, "srv", server.serverName, "ev", "keycode_failed",
            "cause", error.javaClass.simpleName, "code", keyCode.toLong()
        )
    }
}
