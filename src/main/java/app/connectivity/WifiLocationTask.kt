package app.connectivity

import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import app.work.ActionHandler
import app.functions.PairFactory
import app.logging.EventLogger
import app.core.TaskRunner
import app.dispatch.TaskRouter
import com.melrizo.androidutils.data.entity.LocationData
import com.melrizo.androidutils.data.entity.WifiScanData
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.Pair
import org.json.JSONException
import scheduling.AndroidSchedulerProvider

/**
 * Each variant casts the argument to a different type, so passing the wrong kind of argument for a
 * variant fails at the cast.
 */
class WifiLocationTask(
    val state: GeoConfigLoader,
    val variant: Int
) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (variant) {
        0 -> {
            val context = this.state.context
            val manager = context.applicationContext.getSystemService("wifi") as WifiManager
            val task = TaskRouter(9, manager, context)
            val source = io.reactivex.internal.operators.single.a_2(task)
            val unit = TimeUnit.SECONDS
            val scheduler = K3.f_2.b
            // Both null checks run before the 10-second call below, so a null unit or scheduler
            // fails here with its own message.
            w3.a_2.a(unit, "unit is null")
            w3.a_2.a(scheduler, "scheduler is null")
            io.reactivex.internal.operators.single.f_2(source, 10L, unit, scheduler)
        }
        1 -> {
            val locationData = argument as LocationData
            // Without a timezone nothing is cached or applied, and only the rejection is logged.
            if (locationData.timezoneId != null) {
                val wifiAccessPoints = this.state.geoData
                val context = this.state.context
                // A null external cache dir, or a folder that neither exists nor can be created,
                // skips the cache write, but the timezone is still applied.
                context.externalCacheDir?.let { dir ->
                    val dir2 = File(dir, "melrizoUtilsCache")
                    if (dir2.exists() || dir2.mkdirs()) {
                        dir2.absolutePath
                    } else {
                        EventLogger.log(Tag.RES, EventCode.DISK_BAND, Level.ERROR, "ev", "mkdir_failed", "what", "cache")
                        null
                    }
                }?.let { absolutePath ->
                    val wifiCacheFile = File(absolutePath, "wifi_access_points_cache")
                    val gson = H2.e_2()
                    // This serializes the MAC list that variant 3 stores in geoData.
                    val json = gson.f(wifiAccessPoints)
                    // A failed write is only printed, so the timezone below is still set.
                    try {
                        FileWriter(wifiCacheFile).use { fileWriter ->
                            fileWriter.write(json)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                z0.z_2.G(context, locationData.timezoneId)
                EventLogger.info(
                    Tag.CFG, EventCode.CFG_APPLY,
                    "src", "geo", "ev", "timezone_set", "tz", locationData.timezoneId)
            } else {
                EventLogger.warn(
                    Tag.CFG, EventCode.CFG_REJECT,
                    "src", "geo", "reason", "no_timezone")
            }
            Unit
        }
        2 -> {
            val (number, throwable) = argument as Pair<*, *>
            val attemptCount = number as Number
            val throwable2 = throwable as Throwable
            when {
                // Connectivity is checked before the attempt count, so an offline device takes
                // this branch on every attempt.
                !this.state.connected -> {
                    A3.f_2(0, r1.g0_2(2, Exception("updateLocationDataInternal network not connected")))
                }
                // Past attempt 3, retrying stops and the last throwable is passed on.
                attemptCount.toInt() > 3 -> {
                    EventLogger.warn(
                        Tag.CFG, EventCode.API_CALL,
                        "op", "geolocation", "reason", "retries_exhausted")
                    w3.a_2.a(throwable2, "throwable is null")
                    A3.f_2(0, r1.g0_2(2, throwable2))
                }
                else -> {
                    // Back off 5^attempt minutes before the next try
                    val minutes = Math.pow(5.0, attemptCount.toInt().toDouble()).toLong()
                    // Attempts 1, 2 and 3 wait 5, 25 and 125 minutes, and attempt 0 would wait 1
                    // minute.
                    EventLogger.debug(
                        Tag.CFG,
                        EventCode.API_CALL,
                        "op", "geolocation",
                        "cause", throwable2::class.java.simpleName,
                        "retryMin", minutes
                    )
                    q3.c.k(
                        minutes,
                        TimeUnit.MINUTES,
                        (this.state.schedulerProvider as AndroidSchedulerProvider).scheduler()
                    )
                }
            }
        }
        3 -> {
            val scanResults = argument as List<*>
            val wifiScanData = WifiScanData()
            try {
                wifiScanData.wifiAccessPoints = ArrayList()
                val seenBssids = ArrayList<String?>()
                for (item in scanResults) {
                    val scanResult = item as ScanResult
                    // Null or empty BSSIDs are dropped, and a repeated BSSID keeps the signal
                    // level of its first result.
                    if (!scanResult.BSSID.isNullOrEmpty() && scanResult.BSSID !in seenBssids) {
                        seenBssids.add(scanResult.BSSID)
                        val accessPoint = WifiScanData.WifiAccessPoint()
                        accessPoint.macAddress = scanResult.BSSID
                        accessPoint.signalStrength = scanResult.level
                        wifiScanData.wifiAccessPoints.add(accessPoint)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val privateWifiScanData = WifiScanData()
            // Skip locally administered addresses (bit 0x02 of the first octet set)
            val filtered = ArrayList(wifiScanData.wifiAccessPoints.filter {
                // For example "02:…" has the bit set and is dropped, while "00:…" is kept.
                it.macAddress.substring(0, 2).toInt(radix = 16) and 2 != 2 })
            privateWifiScanData.wifiAccessPoints = filtered
            val macAddresses = filtered.map { accessPoint ->
                accessPoint.macAddress }
            // Only the filtered addresses reach geoData, which variant 1 writes to the wifi cache
            // file.
            this.state.geoData = macAddresses
            val task = TaskRunner(0, this.state.context)
            val source = B3.d_2(3, task)
            val switchMap = ActionHandler(21, macAddresses, this.state)
            val chained = C3.a_2(
                source, FunctionAdapter(13, switchMap), 1)
            val schedulerProvider = this.state.schedulerProvider as AndroidSchedulerProvider
            val scheduler = schedulerProvider.scheduler()
            val observeOn = io.reactivex.internal.operators.single.e_2(
                chained,
                scheduler,
                0)
            // This step receives only the filtered access points, in scan order.
            val step = ActionHandler(20, this.state, privateWifiScanData)
            io.reactivex.internal.operators.single.c(
                observeOn,
                FunctionAdapter(9, step),
                0
            )
        }
        else -> {
            // Each error is zipped with a value from q3.c.e(4). Variant 2 destructures the pair as
            // (attempt count, throwable), so the pair factory must produce that order.
            val errors = argument as q3.c<*>
            val attempts = q3.c.e(4)
            val pairFactory = PairFactory(10)
            val zipped = errors.l(attempts, FunctionAdapter(10, pairFactory))
            val retryStep = WifiLocationTask(this.state, 2)
            zipped.a(FunctionAdapter(12, retryStep))
        }
    }
}
