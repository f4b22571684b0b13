package com.melrizo.androidutils.data.socket

import logging.Logger

/**
 * Logs the throwable, then sends result 3 with "ERROR" for this command.
 */
internal class InstallMelriZoErrorHandler(
    private val client: SocketIOClient,
    private val commandId: String
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        Logger.log("SocketIOClient", "onCommandInstallMelriZo error", t)
        client.sendCommandResult(commandId, 3, "ERROR")
    }
}
