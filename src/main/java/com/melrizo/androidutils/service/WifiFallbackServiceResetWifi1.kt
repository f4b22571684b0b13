package com.melrizo.androidutils.service

import android.net.wifi.WifiManager

internal class WifiFallbackServiceResetWifi1(
        private val service: WifiFallbackService,
        private val wifiManager: WifiManager
) : (Long) -> Unit {

    override fun invoke(l: Long) {
        // Wi-Fi is re-enabled only if the service is alive and still offline.
        if (!service.isDestroyed && !service.isConnected) wifiManager.isWifiEnabled = true
    }
}
