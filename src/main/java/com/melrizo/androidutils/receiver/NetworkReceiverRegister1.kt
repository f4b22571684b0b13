package com.melrizo.androidutils.receiver

import io.reactivex.internal.disposables.DisposableHelper
import logging.Logger
import util.DeviceUtils

internal class NetworkReceiverRegister1(
        private val receiver: NetworkReceiver
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        val app = receiver.app

        val isConnected = DeviceUtils.isNetworkConnected(receiver.context)
        Logger.info(app.logTag, "onNetworkChange isNetworkConnected: ${app.isConnected}, isConnected: $isConnected")
        // Repeated broadcasts with an unchanged state return here, so services are not restarted
        // for nothing.
        if (app.isConnected == isConnected) return

        app.isConnected = isConnected

        val wifiFallbackService = app.wifiFallbackService
        wifiFallbackService.isConnected = isConnected
        // On reconnect any pending fallback is cancelled. On loss, fallback starts only when
        // device features are known and enabled.
        if (isConnected) wifiFallbackService.cancelFallback()
        else {
            wifiFallbackService.deviceFeatures?.apply {
                if (wifiFallbackEnable()) wifiFallbackService.startFallback(this)
            }
        }

        val appBluetoothService = app.appBluetoothService;
        appBluetoothService.isConnected = isConnected

        val vncService = app.vncService
        vncService.isConnected = isConnected
        if (isConnected) {
            // The pending retry is disposed so it cannot race the capture started just below.
            vncService.retryObserver
                    ?.run {
                        DisposableHelper.dispose(this)
                        vncService.retryObserver = null
                    }
            val deviceUuid = vncService.deviceUuid
            val projectionSession = vncService.projectionSession
            // Capture resumes only with a live, active service that still holds a device id and
            // session.
            if (!vncService.isDestroyed && deviceUuid != null && vncService.isActive && projectionSession != null)
                vncService.startCapture(deviceUuid, projectionSession.display)
        } else vncService.stopCapture()

        val mdmService = app.mdmService
        mdmService.isConnected = isConnected
        if (isConnected) mdmService.connect() else mdmService.disconnect()

        val locationService = app.locationService
        locationService.isConnected = isConnected
        // Location restarts with its stored interval only if it was enabled. It has no stop branch
        // on loss.
        if (isConnected && locationService.isEnabled) locationService.start(locationService.interval)
    }
}
