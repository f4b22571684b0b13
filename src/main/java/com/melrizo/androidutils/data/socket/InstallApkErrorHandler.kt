package com.melrizo.androidutils.data.socket

import app.logging.EventLogger
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag

/**
 * Logs the throwable, then reports 3 and "ERROR" for this command.
 */
internal class InstallApkErrorHandler(
    private val client: SocketIOClient,
    private val commandId: String
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        EventLogger.logTwoPairs(Tag.MDM, EventCode.MDM_DROP, "cmd", "onCommandInstallApk", "cause", t.javaClass.simpleName)
        client.sendCommandResult(commandId, 3, "ERROR")
    }
}
