/*
 * Runs the steps of locating the device from a Wi-Fi scan, chosen by variant. Variant 0 scans
 * nearby networks, variant 3 turns the results into a deduplicated MAC list and passes it on for
 * locating, and variant 1 applies the resulting location by caching that list and setting the
 * system time zone. The else branch and variant 2 together turn a stream of errors into delayed
 * retry signals or a final error. Variants 3 and 1 share state.geoData and the cache file: 3
 * writes geoData and reads the file, and 1 writes the file from geoData.
 */
package app.connectivity

import android.app.AlarmManager
import android.content.Context
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import app.core.ActionHandler
import app.core.ScanReceiver
import app.logging.EventLogger
import com.google.gson.Gson
import com.melrizo.androidutils.data.entity.GoogleGeolocation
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
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.reactivestreams.Publisher

class WifiLocationTask(
    val state: GeoConfigLoader,
    val variant: Int
) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? = when (variant) {
        0 -> {
            val context = this.state.context
            val manager = context.applicationContext.getSystemService("wifi") as WifiManager
            // TaskRouter kind 9: Wi-Fi on, a SCAN_RESULTS receiver registered before startScan.
            val source = Single.create<List<ScanResult>> { emitter ->
                if (!manager.isWifiEnabled) manager.setWifiEnabled(true)
                // The receiver holds the emitter and the manager, so the Single succeeds or fails
                // only through that receiver.
                context.registerReceiver(ScanReceiver(emitter, manager), IntentFilter("android.net.wifi.SCAN_RESULTS"))
                manager.startScan()
            }
            // If no result arrives within 10 seconds, the Single fails with a TimeoutException
            // raised on the computation scheduler.
            source.timeout(10L, TimeUnit.SECONDS, Schedulers.computation())
        }
        1 -> {
            val locationData = argument as LocationData
            // With no time zone, the cache file is not written, so it keeps the list from the last
            // location that had one.
            if (locationData.timezoneId != null) {
                // geoData is the filtered MAC list that variant 3 stored for this scan, so this
                // step depends on that step having run first.
                val wifiAccessPoints = this.state.geoData
                val context = this.state.context
                context.externalCacheDir?.let { dir ->
                    val cacheDir = File(dir, "deviceUtilsCache")
                    // exists() is checked first so that mkdirs() returning false for a directory
                    // that is already there is not treated as failure. A null external cache
                    // directory skips the write entirely.
                    if (cacheDir.exists() || cacheDir.mkdirs()) {
                        cacheDir.absolutePath
                    } else {
                        EventLogger.log(Tag.RES, EventCode.DISK_BAND, Level.ERROR, "ev", "mkdir_failed", "what", "cache")
                        null
                    }
                }?.let { absolutePath ->
                    val wifiCacheFile = File(absolutePath, "wifi_access_points_cache")
                    val gson = Gson()
                    // The JSON text written here is what variant 3 later reads back whole with
                    // readText.
                    val json = gson.toJson(wifiAccessPoints)
                    try {
                        FileWriter(wifiCacheFile).use { fileWriter ->
                            fileWriter.write(json)
                        }
                    } catch (e: IOException) {
                        // A failed write is only printed, and the time zone is still set below.
                        e.printStackTrace()
                    }
                }
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setTimeZone(locationData.timezoneId)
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
            // The pair comes from the else branch in (attempt, error) order, with the attempt
            // running from 1 to 4.
            val (number, throwable) = argument as Pair<*, *>
            val attemptCount = number as Number
            val error = throwable as Throwable
            when {
                // Without a network, the retry stream errors at once, whatever the attempt count.
                !this.state.networkAvailable -> {
                    Flowable.error<Any>(Exception("updateLocationDataInternal network not connected"))
                }
                // Attempts arrive numbered 1 to 4, so the fourth error ends the stream with that
                // original error, which allows at most three waits.
                attemptCount.toInt() > 3 -> {
                    EventLogger.warn(
                        Tag.CFG, EventCode.API_CALL,
                        "op", "geolocation", "reason", "retries_exhausted")
                    Flowable.error<Any>(error)
                }
                else -> {
                    // Back off 5^attempt minutes before the next try
                    val minutes = Math.pow(5.0, attemptCount.toInt().toDouble()).toLong()
                    // Waits are 5, 25 and 125 minutes for attempts 1, 2 and 3.
                    EventLogger.debug(
                        Tag.CFG,
                        EventCode.API_CALL,
                        "op", "geolocation",
                        "cause", error::class.java.simpleName,
                        "retryMin", minutes
                    )
                    // The timer emits once after the wait, and that emission is the retry signal
                    // this stream yields.
                    Flowable.timer(
                        minutes,
                        TimeUnit.MINUTES,
                        this.state.schedulerProvider.backgroundScheduler()
                    )
                }
            }
        }
        3 -> {
            val scanResults = argument as List<*>
            val wifiScanData = WifiScanData()
            try {
                wifiScanData.wifiAccessPoints = ArrayList()
                // Only the first result for each BSSID is kept, and later duplicates and results
                // with a null or empty BSSID are dropped. Because this is a list, each lookup
                // scans every BSSID seen so far.
                val seenBssids = ArrayList<String?>()
                for (item in scanResults) {
                    val scanResult = item as ScanResult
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
                // The first two hex digits give the first octet, so "02:…" gives 2 and is dropped,
                // while "00:…" gives 0 and is kept.
                it.macAddress.substring(0, 2).toInt(radix = 16) and 2 != 2 })
            privateWifiScanData.wifiAccessPoints = filtered
            val macAddresses = filtered.map { accessPoint ->
                accessPoint.macAddress }
            // The filtered MACs are stored in state so that variant 1 can cache them once the
            // location has a time zone.
            this.state.geoData = macAddresses
            // The cached MAC list of the last located scan ("" when there is none).
            val cacheFile = File(File(this.state.context.externalCacheDir, "deviceUtilsCache"), "wifi_access_points_cache")
            // The read is deferred until subscription, and a missing file yields the empty string.
            val source = Single.fromCallable { if (cacheFile.exists()) cacheFile.readText() else "" }
            val changed = ActionHandler(21, macAddresses, this.state)
            // The Boolean result decides whether locating goes on, and false leaves the Maybe
            // empty.
            val chained = source.filter { changed.invoke(it) as Boolean }
            val scheduler = this.state.schedulerProvider.backgroundScheduler()
            // Work after the cache check moves to the background scheduler.
            val observed = chained.observeOn(scheduler)
            // This step receives only the filtered access points, in scan order. An unchanged scan
            // leaves nothing to locate, and the Single fails with NoSuchElementException.
            val step = ActionHandler(20, this.state, privateWifiScanData)
            observed.flatMapSingle { step.invoke(it) as Single<GoogleGeolocation> }
        }
        else -> {
            // Each error is zipped with a value from range(1, 4). Variant 2 destructures the pair as
            // (attempt count, throwable), so the pair factory must produce that order.
            val errors = argument as Flowable<Throwable>
            // range supplies the attempt numbers 1 to 4, one for each error in the order the
            // errors arrive.
            val attempts = Flowable.range(1, 4)
            val pairFactory = BiFunction<Throwable, Int, Pair<Int, Throwable>> { error, attempt -> Pair(attempt, error) }
            val zipped = errors.zipWith(attempts, pairFactory)
            // A fresh variant-2 task turns each pair into either a delay or an error.
            val retryStep = WifiLocationTask(this.state, 2)
            zipped.flatMap { retryStep.invoke(it) as Publisher<*> }
        }
    }
}
