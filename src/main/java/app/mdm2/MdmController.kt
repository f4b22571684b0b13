package app.mdm2

import android.app.AlarmManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.connectivity.AppContextHolder
import app.connectivity.AppHolder
import app.logging.EventLogger
import app.mdm.UpdateInstallAction
import com.google.gson.Gson
import com.melrizo.androidutils.data.entity.CommandInstallMelrizo
import com.melrizo.androidutils.data.entity.WifiAccessPoints
import com.melrizo.androidutils.data.socket.AddWifiErrorHandler
import com.melrizo.androidutils.data.socket.AddWifiStatusHandler
import com.melrizo.androidutils.data.socket.AutoUpdateMelriZoErrorHandler
import com.melrizo.androidutils.data.socket.AutoUpdateMelriZoStatusHandler
import com.melrizo.androidutils.data.socket.InstallApkErrorHandler
import com.melrizo.androidutils.data.socket.InstallApkStatusHandler
import com.melrizo.androidutils.data.socket.InstallMelriZoErrorHandler
import com.melrizo.androidutils.data.socket.InstallMelriZoStatusHandler
import com.melrizo.androidutils.data.socket.RemoveWifiErrorHandler
import com.melrizo.androidutils.data.socket.RemoveWifiStatusHandler
import com.melrizo.androidutils.data.socket.SetTimezoneStatusHandler
import com.melrizo.androidutils.data.socket.TakeScreenshotErrorHandler
import com.melrizo.androidutils.data.socket.TakeScreenshotStatusHandler
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag
import installer.ApkInstaller
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Callable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The MDM socket.io client of [holder] (the older handlers in data/socket call it SocketIOClient).
 * Events in: `cmdExec` `{cmds:[{cmdId|_id, command, value}]}` and `command` `{_id, command, value}`
 * run a command; `deviceInfo` `{command: GET_DEVICE_INFO|GET_TIMEZONE|GET_WIFI}` with an ack gets
 * the device report. Each command's result goes out as `mdm[cmdResult]` `{_id, status, message}`:
 * status 2 done, 3 with "ERROR" failed or unknown.
 */
class MdmController(
    @JvmField val holder: AppContextHolder,
    @JvmField val appHolder: AppHolder?,
    @JvmField val gson: Gson,
) {
    @JvmField @Volatile var socket: Socket? = null
    @JvmField @Volatile var url: String? = null
    @JvmField @Volatile var uuid: String? = null
    /** Set by a connect error; the watchdog tick (ReconnectAction) then reopens the socket. */
    @JvmField @Volatile var reconnecting = false
    @JvmField val options = Options()
    private val main = Handler(Looper.getMainLooper())
    private val http by lazy { OkHttpClient() }

    inner class Options {
        /**
         * The device's uuid goes in the query, signed like the REST calls when the key settings are
         * there; forceNew skips the cached manager.
         */
        fun build(forceNew: Boolean): IO.Options = IO.Options().also {
            val id = uuid ?: ""
            val sig = runCatching { holder.signer.selectApi().sign(mapOf<String, Any>("UUID" to id)) }.getOrNull()
            it.forceNew = forceNew
            it.query = "UUID=${enc(id)}" + (sig?.let { s -> "&AccessKeyId=${enc(s.accessKeyId)}&Signature=${s.signature}&Expires=${s.expires}" } ?: "")
        }

        private fun enc(s: String?) = URLEncoder.encode(s ?: "", "UTF-8")
    }

    /**
     * Connects for the device [uuid] to the server of [AppContextHolder.socketUrl]. One device has
     * one socket: while one is open or being opened, a connect makes no second one.
     */
    @Synchronized
    fun connect(uuid: String) {
        if (socket != null) return
        this.uuid = uuid
        connect(holder.socketUrl(), options.build(false))
    }

    @Synchronized
    fun connect(url: String, opts: IO.Options) {
        if (socket != null) return
        this.url = url
        val s = IO.socket(url, opts)
        s.on(Socket.EVENT_CONNECT) {
            EventLogger.logTwo(Tag.MDM, EventCode.SOCK_STATE, "to", "connected", "url", url)
            emit("mdm[presence]", buildPayload())
        }
        s.on(Socket.EVENT_DISCONNECT) { EventLogger.logTwo(Tag.MDM, EventCode.SOCK_STATE, "to", "disconnected", "reason", it.firstOrNull()?.toString()) }
        s.on("cmdExec") { post(it, 0) }
        s.on("command") { post(it, 1) }
        s.on("deviceInfo") { post(it, 2) }
        s.on(Socket.EVENT_CONNECT_ERROR) { post(it, 3) }
        socket = s
        s.connect()
    }

    // Socket events are handled on the main thread, in arrival order.
    private fun post(args: Array<out Any>, kind: Int) {
        main.post(SocketCommandTask(this, args, kind))
    }

    @Synchronized
    fun closeSocket() {
        val s = socket ?: return
        socket = null
        s.off()
        s.disconnect()
    }

    fun disconnect() {
        reconnecting = false
        closeSocket()
    }

    fun onConnectError() {
        reconnecting = true
    }

    fun emit(event: String, payload: JSONObject) {
        socket?.emit(event, payload)
    }

    fun buildPayload(): JSONObject = JSONObject().put("uuid", uuid).put("ts", System.currentTimeMillis())

    fun sendCommandResult(id: String, status: Int, message: String) {
        EventLogger.logPairsWithLong(Tag.MDM, EventCode.MDM_REPORT, "id", id, "message", message, "status", status.toLong())
        emit("mdm[cmdResult]", JSONObject().put("_id", id).put("status", status).put("message", message))
    }

    /** Runs one command `{_id, command, value}` off the main thread and reports its result. */
    fun handleCommand(cmd: JSONObject?) {
        val id = cmd?.optString("_id") ?: ""
        val command = cmd?.optString("command") ?: ""
        val value = cmd?.optString("value") ?: ""
        EventLogger.logTwoPairs(Tag.MDM, EventCode.MDM_CMD, "cmd", command, "id", id)
        when (command) {
            "ADD_WIFI" -> run({ holder.connectToWifiNw(gson.fromJson(value, WifiAccessPoints::class.java)) },
                AddWifiStatusHandler(this, id), AddWifiErrorHandler(this, id))
            "REMOVE_WIFI" -> run({ holder.removeWifi(if (value.startsWith("[")) JSONArray(value).let { a -> List(a.length()) { a.getString(it) } } else listOf(value)) },
                RemoveWifiStatusHandler(this, id), RemoveWifiErrorHandler(this, id))
            "INSTALL_APK" -> run({ installed(ApkInstaller.install(holder.context, "PackageInstaller", null, download(listOf(value), "install.apk").path)) },
                InstallApkStatusHandler(this, id), InstallApkErrorHandler(this, id))
            // UPDATE_MELRIZO removes the installed player first.
            "INSTALL_MELRIZO", "UPDATE_MELRIZO" -> run({
                val install = gson.fromJson(value, CommandInstallMelrizo::class.java)
                val apk = "melrizo-${install.version}.apk"
                val path = download(install.url?.melrizo.orEmpty(), apk).path
                installed(UpdateInstallAction(apk, if (command == "UPDATE_MELRIZO") 1 else 0, holder.appDependencies, install).invoke(path) as Boolean)
            }, InstallMelriZoStatusHandler(this, id), InstallMelriZoErrorHandler(this, id))
            "DISABLE_AUTO_UPDATE_MELRIZO" -> run({ holder.communication.setAutoUpdateDisabled(value.toBoolean()); 2 },
                AutoUpdateMelriZoStatusHandler(this, id), AutoUpdateMelriZoErrorHandler(this, id))
            "SET_TIMEZONE" -> run({ (holder.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setTimeZone(value); 2 },
                SetTimezoneStatusHandler(this, id), { sendCommandResult(id, 3, "ERROR") })
            "TAKE_SCREENSHOT" -> run({ holder.takeScreenshot() },
                TakeScreenshotStatusHandler(this, id), TakeScreenshotErrorHandler(this, id))
            // The status goes to the server with the presence payload (AppContextHolder.emitCapabilities).
            "SET_NETWORK_AUTH_CONFIG" -> run({ holder.applyConfig(value).blockingGet() },
                { sendCommandResult(id, it, "SUCCESS") }, { sendCommandResult(id, 3, "ERROR") })
            else -> {
                EventLogger.logTwoPairs(Tag.MDM, EventCode.MDM_DROP, "cmd", command, "reason", "unknown_command")
                sendCommandResult(id, 3, "ERROR")
            }
        }
    }

    private fun run(work: Callable<Int>, ok: (Int) -> Unit, error: (Throwable) -> Unit) {
        Single.fromCallable(work).subscribeOn(holder.schedulerProvider.io()).subscribe(Consumer(ok), Consumer(error))
    }

    private fun installed(success: Boolean): Int = if (success) 2 else throw IOException("install failed")

    /** Downloads the first of [urls] that answers into the cache dir as [name]. */
    private fun download(urls: List<String>, name: String): File {
        var failure: IOException = IOException("no download url")
        for (u in urls) {
            try {
                http.newCall(Request.Builder().url(u).build()).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} from $u")
                    val file = File(holder.context.cacheDir, name)
                    file.outputStream().use { body.byteStream().copyTo(it) }
                    return file
                }
            } catch (e: IOException) {
                failure = e
            }
        }
        throw failure
    }

    companion object {
        /** The first event argument as a JSON object (or JSON text); null otherwise. */
        @JvmStatic
        fun parsePayload(args: Array<out Any?>): JSONObject? = when (val first = args.firstOrNull()) {
            is JSONObject -> first
            is String -> runCatching { JSONObject(first) }.getOrNull()
            else -> null
        }

        @JvmStatic
        fun reportCommandStatus(client: MdmController, id: String, status: Int) {
            client.sendCommandResult(id, status, if (status == 3) "ERROR" else "SUCCESS")
        }
    }
}
