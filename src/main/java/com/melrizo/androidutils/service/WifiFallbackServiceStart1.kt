package com.melrizo.androidutils.service

import android.content.Context
import android.net.wifi.WifiManager
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit
import logging.Logger
import util.DeviceUtils

internal class WifiFallbackServiceStart1(
        private val service: WifiFallbackService,
        private val perDayCount: Int
) : (Long) -> Unit {

    override fun invoke(t: Long) {
        if (service.isDestroyed || service.isConnected) return
        // The count grows with each offline tick. Tick 2 resets Wi-Fi, tick 3 reboots, and any
        // other count does nothing.
        service.resetCount++
        val context = service.context
        val logTag = service.logTag
        when (service.resetCount) {
            2 -> {
                Logger.info(logTag, "resetWifi")
                val wifiManager = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                // The earlier reset timer is disposed so only one re-enable is pending.
                service.resetObserver?.run(DisposableHelper::dispose)
                // Wi-Fi goes off now and comes back after three seconds.
                wifiManager.isWifiEnabled = false
                val resetObserver = ConsumerSingleObserver<Long>(
                        Consumer(WifiFallbackServiceResetWifi1(service, wifiManager)::invoke),
                        Functions.ON_ERROR_MISSING)
                Single.timer(3, TimeUnit.SECONDS, Schedulers.computation())
                        .observeOn(service.scheduler.mainThread())
                        .subscribe(resetObserver)
                service.resetObserver = resetObserver
            }
            3 -> {
                // For example, with perDayCount 1 the stored value is "<millis>/2".
                val restartCount = perDayCount + 1
                Logger.info(logTag, "reboot wifiFallbackPerDay: $restartCount")
                val time = "${Calendar.getInstance().timeInMillis}/$restartCount"
                // commit() writes synchronously, so the value is saved before the reboot.
                service.preferences.store.sharedPreferences.edit().putString("WIFI_FALLBACK", time).commit()
                DeviceUtils.reboot(context)
            }
        }
    }
}
