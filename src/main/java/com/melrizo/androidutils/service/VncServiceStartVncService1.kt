package com.melrizo.androidutils.service

import android.hardware.display.VirtualDisplay
import com.melrizo.androidutils.data.entity.VNCData
import files.PathUtils

internal class VncServiceStartVncService1(
        private val service: VncService,
        private val display: VirtualDisplay
) : (VNCData) -> Unit {

    override fun invoke(it: VNCData) {
        // Invalid data is ignored and leaves the stored vncData unchanged.
        if (service.isDestroyed || !service.isActive || !it.isValid()) return
        service.vncData = it
        val vncServer = service.vncServer
        // The server thread starts once. Later calls reuse it and skip the wait.
        if (vncServer.serverThread == null) {
            val dataStorePath = PathUtils.join(vncServer.context.filesDir.absolutePath, "dataStore")
            val serverThread = Thread { vncServer.runLoop(dataStorePath) }
            vncServer.serverThread = serverThread
            serverThread.start()
            // Block until the server thread has published its handler.
            synchronized(vncServer.lock) {
                // The loop repeats after spurious wakeups. Interrupts are swallowed and the wait
                // resumes.
                while (vncServer.handler == null) {
                    try {
                        (vncServer.lock as java.lang.Object).wait()
                    } catch (e: InterruptedException) {
                    }
                }
            }
        }
        // A running session is never reconfigured. The data is applied only when ready and idle.
        if (vncServer.isReady && vncServer.session == null) {
            vncServer.vncData = it
            vncServer.password = it.accessPassword
            // The display is posted before the task, so it is attached before the task runs.
            vncServer.handler?.post { vncServer.attachDisplay(display) }
            vncServer.handler?.post(VncServerTask(vncServer))
        }
    }
}
