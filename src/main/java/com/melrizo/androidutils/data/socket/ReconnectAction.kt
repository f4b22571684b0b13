package com.melrizo.androidutils.data.socket

internal class ReconnectAction(
    private val client: SocketIOClient
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (!client.reconnecting) {
            return
        }
        // Cleared first, so later ticks do nothing, even when url is null.
        client.reconnecting = false
        val url = client.url ?: return
        // A null socket also counts as not true and triggers reconnecting.
        if (client.socket?.connected() != true) {
            client.closeSocket()
            client.connect(url, client.options.build(true))
        }
    }
}
