package com.melrizo.androidutils.service

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.util.DisplayMetrics
import core.ProjectionSession
import kotlin.jvm.internal.Ref
import logging.Logger
import os.Handlers

internal class VncServiceActiveMediaProjection2(
        private val service: VncService,
        private val projectionRef: Ref.ObjectRef<DisplayMetrics>
) : (MediaProjection) -> Unit {

    override fun invoke(projection: MediaProjection) {
        val deviceUuid = service.deviceUuid
        // The projection can arrive after the service was destroyed or deactivated. It is then
        // ignored.
        if (service.isDestroyed || deviceUuid == null || !service.isActive) return
        try {
            projection.registerCallback(service.projectionCallback, Handlers.shared)
            val displayMetrics = projectionRef.element
            // The display size comes from the metrics in projectionRef. Auto-mirror copies the
            // default display.
            val lastVirtualDisplay: VirtualDisplay = projection.createVirtualDisplay(
                    "ScreenCapture",
                    displayMetrics.widthPixels, displayMetrics.heightPixels,
                    displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    null, null, null
            )
            // The session is stored before capture starts, so later retries and reconnects can
            // reuse its display.
            service.projectionSession = ProjectionSession(projection, lastVirtualDisplay)
            service.startCapture(deviceUuid, lastVirtualDisplay)
        } catch (e: Exception) {
            // Failures are only logged. No retry is scheduled from here.
            Logger.info(service.logTag, "active error: $e")
        }
    }
}
