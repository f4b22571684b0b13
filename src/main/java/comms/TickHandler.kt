package comms

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import app.connectivity.WifiFallbackController
import app.logging.EventLogger
import app.mdm.DeviceInfoStore
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.functions.Functions
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The Wi-Fi fallback's callbacks: kind 1 is the tick (arg: today's retry count), any other kind
 * turns Wi-Fi back on after a reset (arg: the WifiManager).
 */
class TickHandler(
        private val service: WifiFallbackController,
        private val arg: Any?,
        private val kind: Int
) : (Long) -> Unit {
    private var resetCount = 0

    override fun invoke(t: Long) {
        if (kind != 1) {
            // Wi-Fi is re-enabled only if the service is alive and still offline.
            if (service.state != 0 && !isConnected()) (arg as WifiManager).isWifiEnabled = true
            return
        }
        val perDayCount = arg as Int
        if (service.state == 0) return
        // A tick that finds the device connected ends the outage: the count starts again.
        if (isConnected()) {
            resetCount = 0
            return
        }
        // The count grows with each offline tick of one outage. Tick 2 resets Wi-Fi, tick 3
        // reboots, and any other count does nothing.
        resetCount++
        val context = service.context
        when (resetCount) {
            2 -> {
                EventLogger.logSimple(Tag.NET, EventCode.NET_STATE, "ev", "fallback_reset_wifi")
                val wifiManager = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                // The earlier reset timer is disposed so only one re-enable is pending.
                service.pendingObserver?.run(DisposableHelper::dispose)
                // Wi-Fi goes off now and comes back after three seconds.
                wifiManager.isWifiEnabled = false
                val resetObserver = ConsumerSingleObserver<Long>(
                        Consumer(TickHandler(service, wifiManager, 0)::invoke),
                        Functions.ON_ERROR_MISSING)
                Single.timer(3, TimeUnit.SECONDS, Schedulers.computation())
                        .observeOn(service.schedulerProvider.mainThread())
                        .subscribe(resetObserver)
                service.pendingObserver = resetObserver
            }
            3 -> {
                // For example, with perDayCount 1 the stored value is "<millis>/2".
                val restartCount = perDayCount + 1
                EventLogger.logStringAndLong(Tag.NET, EventCode.REBOOT_REQ, "cause", "wifi_fallback", "today", restartCount.toLong())
                val time = "${Calendar.getInstance().timeInMillis}/$restartCount"
                // commit() writes synchronously, so the value is saved before the reboot.
                (service.mainRepository as DeviceInfoStore).localDataSource.prefs.edit().putString("WIFI_FALLBACK", time).commit()
                service.app.rebootWithReason("wifi_fallback")
            }
        }
    }

    private fun isConnected(): Boolean {
        val cm = service.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
