package com.melrizo.androidutils.data.socket

import logging.Logger

/**
 * Logs the throwable, then reports 3 and "ERROR" for this command.
 */
internal class InstallApkErrorHandler(
    private val client: SocketIOClient,
    private val commandId: String
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        Logger.log("SocketIOClient", "onCommandInstallApk error", t)
        client.sendCommandResult(commandId, 3, "ERROR")
    }
}
