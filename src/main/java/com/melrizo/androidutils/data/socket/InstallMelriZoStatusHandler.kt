package com.melrizo.androidutils.data.socket

/**
 * Passes each status to the client, tagged with this command's id.
 */
internal class InstallMelriZoStatusHandler(
    private val client: SocketIOClient,
    private val commandId: String
) : (Int) -> Unit {
    override fun invoke(status: Int) {
        SocketIOClient.reportCommandStatus(client, commandId, status)
    }
}
