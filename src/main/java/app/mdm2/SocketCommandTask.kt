/*
 * Carries out one socket event on behalf of the controller, with the branch picked by kind. The
 * two command branches turn the event's payload into a JSONObject and pass it to the controller's
 * handleCommand. The device-info branch reads memory, storage, display, network, time zone,
 * firmware, temperature, uptime and battery from Android services, and sends the resulting
 * DeviceInfoData back through the event's Ack. Any other kind reports a connect error to the
 * controller. The controller's appHolder, gson and socket are the only outside state read here,
 * and nothing in this class is changed after construction.
 */
package app.mdm2

import android.app.ActivityManager
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import app.core.DisplayUtils
import app.device.SerialReader
import com.melrizo.androidutils.data.entity.BatteryInfo
import com.melrizo.androidutils.data.entity.DeviceInfoData
import com.melrizo.androidutils.data.entity.Displays
import com.melrizo.androidutils.data.entity.HardwareInfo
import com.melrizo.androidutils.data.entity.MemoryInfo
import com.melrizo.androidutils.data.entity.NetworkInfo
import com.melrizo.androidutils.data.entity.ThermalInfo
import io.socket.client.Ack
import java.net.NetworkInterface
import java.util.Collections
import java.util.TimeZone
import org.json.JSONObject

/**
 * Handles one socket event for [controller], chosen by [kind]:
 * 0 cmdExec, 1 command, 2 device-info request, anything else connect error.
 */
class SocketCommandTask(
    val controller: MdmController,
    val args: Array<out Any>,
    val kind: Int
) : Runnable {
    /**
     * Runs on whatever thread the task is posted to, and each run handles exactly one event.
     * Unknown kinds fall through to the connect-error branch, not to a no-op.
     */
    override fun run() {
        when (kind) {
            // cmdExec: remap the first queued command and apply it.
            0 -> {
                // The argument count is logged before parsing, so dropped events can still be told
                // apart by how many arguments arrived.
                app.logging.EventLogger.logWithThreePairsAndCount(
                    com.melrizo.optlog.Tag.MDM, com.melrizo.optlog.EventCode.MDM_CMD, com.melrizo.optlog.Level.DEBUG,
                    "ev", "recv", "src", "cmdExec", "n", args.size.toLong()
                )
                val payload = MdmController.parsePayload(args)
                val cmds = payload?.optJSONArray("cmds")
                // optJSONArray gives null both when "cmds" is missing and when it is not an array,
                // so both cases are dropped as no_cmds. A null payload is dropped the same way.
                if (cmds == null) {
                    app.logging.EventLogger.logTwoPairs(
                        com.melrizo.optlog.Tag.MDM, com.melrizo.optlog.EventCode.MDM_DROP,
                        "src", "cmdExec", "reason", "no_cmds"
                    )
                } else {
                    // Only the first entry is applied, and any later entries in cmds are ignored.
                    // An empty array, or a first element that is not an object, yields null and is
                    // dropped as empty_cmds.
                    val first = cmds.optJSONObject(0)
                    if (first == null) {
                        app.logging.EventLogger.logTwoPairs(
                            com.melrizo.optlog.Tag.MDM, com.melrizo.optlog.EventCode.MDM_DROP,
                            "src", "cmdExec", "reason", "empty_cmds"
                        )
                    } else {
                        // The id is cmdId, or _id when cmdId is empty.
                        val translated = JSONObject().apply {
                            put("_id", first.optString("cmdId").ifEmpty { first.optString("_id") })
                            // optString returns "" for a missing key, so the remapped object
                            // always carries all three keys as strings. For example, {cmdId:"",
                            // _id:"a1", command:"REBOOT"} becomes {_id:"a1", command:"REBOOT",
                            // value:""}.
                            put("command", first.optString("command"))
                            put("value", first.optString("value"))
                        }
                        app.logging.EventLogger.logFourPairsPlain(
                            com.melrizo.optlog.Tag.MDM, com.melrizo.optlog.EventCode.MDM_CMD,
                            "ev", "remap", "src", "cmdExec",
                            "cmd", translated.optString("command"), "id", translated.optString("_id")
                        )
                        controller.handleCommand(translated)
                    }
                }
            }

            // Applies the payload as a command.
            1 -> {
                // No null check happens here, so a payload that fails to parse reaches
                // handleCommand as null.
                val cmd: JSONObject? = MdmController.parsePayload(args)
                controller.handleCommand(cmd)
            }

            // Answers device-info requests through the ack.
            2 -> {
                val payload = MdmController.parsePayload(args)
                // Only these three commands get a reply, and all three get the same full device
                // snapshot. Any other command, or a null payload, is ignored without a log.
                when (payload?.optString("command")) {
                    "GET_DEVICE_INFO", "GET_TIMEZONE", "GET_WIFI" -> {
                        // The Ack is expected as the second argument. If it is missing or has
                        // another type, nothing is built and nothing is sent back.
                        if (args.size > 1) {
                            val ack = args[1] as? Ack
                            if (ack != null) {
                                val appHolder = controller.appHolder
                                // With no appHolder there is no Context, so device stays null and
                                // the Ack is never called.
                                val device: DeviceInfoData? = if (appHolder != null) {
                                    val context = appHolder.application
                                    val ctx = context.applicationContext
                                    val activityManager = ctx.getSystemService("activity") as ActivityManager
                                    val memoryInfo = ActivityManager.MemoryInfo()
                                    activityManager.getMemoryInfo(memoryInfo)
                                    // Storage is read only when external storage is mounted.
                                    // Otherwise both disk figures fall back to 0.
                                    val statFs = if (Environment.getExternalStorageState() == "mounted") {
                                        StatFs(Environment.getExternalStorageDirectory().path)
                                    } else {
                                        null
                                    }
                                    // 1048576 is 1024 × 1024, so every size below is in whole
                                    // mebibytes, and integer division drops the remainder.
                                    val mb = 1048576L
                                    val ramTotalMb = (memoryInfo.totalMem / mb).toInt()
                                    val ramFreeMb = (memoryInfo.availMem / mb).toInt()
                                    val diskTotalMb: Int
                                    val diskFreeMb: Int
                                    if (statFs != null) {
                                        val blockSize = statFs.blockSizeLong
                                        // The product is taken in Long before dividing, so large
                                        // volumes do not overflow. For example, 2,000,000 blocks ×
                                        // 4096 bytes / 1048576 gives 7812 MB, since 7812.5 is
                                        // truncated.
                                        diskTotalMb = (statFs.blockCountLong * blockSize / mb).toInt()
                                        diskFreeMb = (statFs.availableBlocksLong * blockSize / mb).toInt()
                                    } else {
                                        diskFreeMb = 0
                                        diskTotalMb = 0
                                    }
                                    app.logging.EventLogger.logVarargs(com.melrizo.optlog.Tag.MDM, com.melrizo.optlog.EventCode.MDM_REPORT, com.melrizo.optlog.Level.DEBUG,
                                        "ramTotal", ramTotalMb,
                                        "ramFree", ramFreeMb,
                                        "diskTotal", diskTotalMb,
                                        "diskFree", diskFreeMb
                                    )
                                    val memory = MemoryInfo(
                                        ramTotal = ramTotalMb.toString(),
                                        ramFree = ramFreeMb.toString(),
                                        storage = diskTotalMb.toString(),
                                        freeStorage = diskFreeMb.toString()
                                    )
                                    // A missing display is reported as 0×0 at 0 Hz rather than
                                    // left out.
                                    val display = DisplayUtils.getDisplay(ctx)
                                    val displays = if (display != null) {
                                        // The refresh rate is a Float and toInt truncates it, so a
                                        // rate of 59.94 is reported as 59.
                                        val res = DisplayUtils.getDisplaySize(ctx, display)
                                        Displays(
                                            resolutionX = res.x,
                                            resolutionY = res.y,
                                            refreshRate = display.refreshRate.toInt()
                                        )
                                    } else {
                                        Displays(0, 0, 0)
                                    }
                                    val hw = HardwareInfo(serialNumber = SerialReader.readSerial())
                                    val wifiManager = ctx.applicationContext.getSystemService("wifi") as WifiManager
                                    val macAddress = wifiManager.connectionInfo.macAddress
                                    // MAC of the eth0 interface, or "" when there is none.
                                    val eth0MacAddress: String = run {
                                        try {
                                            // Interfaces are matched by name, ignoring case. One
                                            // that has no hardware address is skipped, and the
                                            // search goes on to the next.
                                            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                                            for (ni in interfaces) {
                                                if (ni.name.equals("eth0", ignoreCase = true)) {
                                                    val hardwareAddress = ni.hardwareAddress ?: continue
                                                    val builder = StringBuilder()
                                                    for (octet in hardwareAddress) {
                                                        // %02X turns a negative byte into its unsigned
                                                        // two-digit form, so 0xAB prints as "AB" and not as
                                                        // a sign-extended value.
                                                        builder.append(String.format("%02X:", octet))
                                                    }
                                                    // Each octet is written with a trailing colon, so
                                                    // the last one is removed. For example, bytes 00 1A
                                                    // 2B become "00:1A:2B".
                                                    if (builder.isNotEmpty()) {
                                                        builder.deleteCharAt(builder.length - 1)
                                                    }
                                                    return@run builder.toString()
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // An enumeration failure is logged and then falls
                                            // through to "", the same result as when no eth0 is
                                            // found.
                                            app.logging.EventLogger.logTwoPairs(
                                                com.melrizo.optlog.Tag.NET, com.melrizo.optlog.EventCode.NET_STATE,
                                                "ev", "mac_read_failed", "cause", e.javaClass.simpleName
                                            )
                                        }
                                        ""
                                    }
                                    val network = NetworkInfo(
                                        macAddress = macAddress,
                                        eth0MacAddress = eth0MacAddress
                                    )
                                    val timeZone = TimeZone.getDefault().id ?: ""
                                    val firmware = SerialReader.firmwareVersion()

                                    val temperature = SerialReader.readTemperature(ctx)

                                    // Readings of zero or below are treated as unavailable, and
                                    // the whole thermal block is then sent as null.
                                    val thermal = if (temperature > 0) {
                                        ThermalInfo(
                                            currentTemperatureCelsius = temperature
                                        )
                                    } else {
                                        null
                                    }

                                    val uptime = SystemClock.elapsedRealtime()

                                    // elapsedRealtime is in milliseconds, so 125000 ms becomes 125
                                    // s. A value that is not positive makes uptime null.
                                    val uptimeSeconds = (if (uptime > 0) uptime / 1000 else null)

                                    var batteryLevel: Int
                                    try {
                                        // The as? cast turns a missing or mismatched service into
                                        // null, which yields -1 and triggers the broadcast
                                        // fallback below.
                                        val batteryManager = ctx.getSystemService("batterymanager") as? BatteryManager
                                        batteryLevel = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                                    } catch (e: Exception) {
                                        app.logging.EventLogger.logWithThreePairs(
                                            com.melrizo.optlog.Tag.RES, com.melrizo.optlog.EventCode.SYS_CAP, com.melrizo.optlog.Level.DEBUG,
                                            "cap", "battery_manager", "state", "unavailable", "cause", e.javaClass.simpleName
                                        )
                                        batteryLevel = -1
                                    }
                                    // Falls back to the sticky battery broadcast.
                                    if (batteryLevel < 0 || batteryLevel >= 101) {
                                        // Starts at -1 so that any failed step in the fallback
                                        // leaves the level marked as unknown.
                                        var fromIntent = -1
                                        try {
                                            // Registering a null receiver only returns the current
                                            // sticky battery broadcast; it does not subscribe to
                                            // later ones.
                                            val intent = ctx.registerReceiver(
                                                null,
                                                IntentFilter("android.intent.action.BATTERY_CHANGED")
                                            )
                                            if (intent != null && intent.getBooleanExtra("present", false)) {
                                                val level = intent.getIntExtra("level", -1)
                                                val scale = intent.getIntExtra("scale", -1)
                                                // The level is scaled to a percent and capped at
                                                // 100. For example, level 45 with scale 50 gives 45
                                                // × 100 / 50 = 90.
                                                if (level >= 0 && scale > 0) {
                                                    fromIntent = minOf(level * 100 / scale, 100)
                                                }
                                            }
                                        } catch (e: Exception) {
                                            app.logging.EventLogger.logWithThreePairs(
                                                com.melrizo.optlog.Tag.RES, com.melrizo.optlog.EventCode.SYS_CAP, com.melrizo.optlog.Level.DEBUG,
                                                "cap", "battery_intent", "state", "unavailable", "cause", e.javaClass.simpleName
                                            )
                                        }
                                        // This replaces the first reading even when the fallback
                                        // also failed, so batteryLevel is -1 or a value from 0 to
                                        // 100.
                                        batteryLevel = fromIntent
                                    }

                                    // Only levels from 0 to 100 are reported. Otherwise the
                                    // battery block is sent as null rather than with a wrong
                                    // value.
                                    val batteryInfo = if (batteryLevel >= 0 && batteryLevel < 101) {
                                        BatteryInfo(
                                            level = batteryLevel
                                        )
                                    } else {
                                        null
                                    }

                                    DeviceInfoData(
                                        memory = memory,
                                        displays = displays,
                                        hardware = hw,
                                        network = network,
                                        timeZone = timeZone,
                                        firmwareVersion = firmware,
                                        thermal = thermal,
                                        uptime = uptimeSeconds,
                                        battery = batteryInfo
                                    )
                                } else null
                                if (device != null) {
                                    // Gson writes the snapshot as a string, which is then parsed
                                    // back into a JSONObject so that the Ack receives a JSON
                                    // object. If that parse fails, the failure is logged and the
                                    // Ack is called with null.
                                    val json = controller.gson.toJson(device)
                                    ack.call(try { org.json.JSONObject(json) } catch (t: Exception) { app.logging.EventLogger.logThreePairsPlain(com.melrizo.optlog.Tag.MDM, com.melrizo.optlog.EventCode.MDM_DROP, "reason", "decode", "src", "string", "cause", t.javaClass.simpleName); null })
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }

            // Connect error: logs the cause and lets the controller handle it.
            else -> {
                // With no socket, the error is neither logged nor passed on to the controller.
                if (controller.socket != null) {
                    // The cause is the simple class name of the first argument when it is a
                    // Throwable. With no arguments or any other type, "none" is logged.
                    app.logging.EventLogger.logWithTwoPairs(
                        com.melrizo.optlog.Tag.MDM,
                        com.melrizo.optlog.EventCode.SOCK_STATE,
                        com.melrizo.optlog.Level.ERROR,
                        "to", "connect_error",
                        "cause", (if (args.isEmpty()) null else args[0] as? Throwable)?.javaClass?.simpleName ?: "none"
                    )
                    // Called only after the log entry, so the error is recorded even if the
                    // controller's handling throws.
                    controller.onConnectError()
                }
            }
        }
    }
}
