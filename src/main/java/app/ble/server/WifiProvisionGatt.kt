/*
 * Runs a Bluetooth LE GATT service through which a connected client reads nearby Wi-Fi networks,
 * writes a JSON Wi-Fi configuration, possibly over several writes, and follows the connection
 * attempt on a notifying status characteristic. onRead serves the network list in offset-sized
 * pieces from btArray, starting a background scan whose result goes to WifiScanResponder. onWrite
 * gathers text in receivedJson until it parses, then decrypts the password and asks ViewUtil to
 * join the network. A broadcast receiver registered in start turns network state changes into
 * status notifications, and calls stop once connected. start, startAuthTimer, reset and stop each
 * clear the buffered config, the cached list and the pending scan, so a new client starts fresh.
 */
package app.ble.server

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.text.TextUtils
import app.connectivity.BluetoothController
import app.core.AesDecryptor
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import app.mdm.MainRepository
import scheduling.SchedulerProvider
import util.ViewUtil
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply setRunning, which update forwards the running flag to.
 */
abstract class WifiProvisionGatt(
    context: Context, schedulerProvider: SchedulerProvider,
    mainRepository: MainRepository, aesUtil: AesDecryptor
) : GattServerHandler(context, schedulerProvider, mainRepository, aesUtil) {

    private val configCharUuid = UUID.fromString("4436cc88-7ba8-4a06-9b5b-5542717680fb")
    private val wifiListCharUuid = UUID.fromString("c67c8c04-12e0-4eac-9179-3fb7f7ea2b75")
    private val statusCharUuid = UUID.fromString("98523b8a-057a-11ec-9a03-0242ac130003")

    /**
     * Strings written to the status characteristic: init when a new config message begins;
     * connecting, failed and connected from the receiver or a failed write.
     */
    private val statusInit = "init"
    private val statusConnecting = "connecting"
    private val statusFailed = "failed"
    private val statusConnected = "connected"

    /**
     * Builds three characteristics: config is write-only, the list is read-only, and status is
     * readable and notifying, preset to init with a descriptor preset to the enable-notification
     * value.
     */
    override fun configureService(service: BluetoothGattService) {
        val configChar = BluetoothGattCharacteristic(
            configCharUuid,
            PROPERTY_WRITE,
            PERMISSION_WRITE
        )
        service.addCharacteristic(configChar)

        val wifiListChar = BluetoothGattCharacteristic(
            wifiListCharUuid,
            PROPERTY_READ,
            PERMISSION_READ
        )
        service.addCharacteristic(wifiListChar)

        val statusChar = BluetoothGattCharacteristic(
            statusCharUuid,
            PROPERTY_NOTIFY or PROPERTY_READ,
            PERMISSION_READ
        )
        statusChar.setValue(statusInit)

        val descriptor = BluetoothGattDescriptor(descriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        statusChar.addDescriptor(descriptor)

        service.addCharacteristic(statusChar)
    }

    /**
     * Reports running through update(true) only after the base class has handled authentication.
     */
    final override fun onAuthenticated() {
        super.onAuthenticated()
        update(true)
    }

    override fun onRead(
        device: BluetoothDevice,
        requestId: Int,
        offset: Int,
        characteristic: BluetoothGattCharacteristic
    ) {
        when {
            characteristic.uuid === wifiListCharUuid -> {
                // a read at offset 0 starts a new transfer of the wifi list
                if (offset == 0) {
                    // A read at offset 0 drops the cached list, so every fresh read from the start
                    // triggers a new scan instead of returning stale bytes.
                    btArray = null
                }
                val byteArray = btArray
                if (byteArray == null) {
                    // build a new list of wifi networks
                    scanObserver?.dispose()
                    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    scanObserver = Single.fromCallable {
                        ViewUtil.getWifiList(wifiManager, context)
                    }
                        .timeout(10, TimeUnit.SECONDS)
                        .retry(1)
                        .subscribe(
                            { WifiScanResponder(this, device, requestId, offset, 0).invoke(it) },
                            { WifiScanResponder(this, device, requestId, offset, 1).invoke(it) })
                }
                else if (offset <= byteArray.size) {
                    // Returns the tail from offset, so a 300-byte list read at offset 200 gets 100
                    // bytes, and offset 300 gets an empty array; offsets past the end get no
                    // response from this branch.
                    gattServer?.sendResponse(
                        device, requestId,
                        BluetoothGatt.GATT_SUCCESS, offset,
                        byteArray.sliceArray(offset until byteArray.size)
                    )
                }
            }
            characteristic.uuid === statusCharUuid -> {
                // The status is sliced by offset the same way; a missing value is treated as
                // empty.
                val status = characteristic.value ?: ByteArray(0)
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, status.sliceArray(offset until status.size))
            }
        }
    }

    final override fun onWrite(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        when {
            // The write is acknowledged with success before the data is parsed, so a bad or
            // partial chunk still gets a success reply.
            characteristic.uuid === configCharUuid -> {
                // send acknowledge
                gattServer?.sendResponse(
                    device, requestId,
                    BluetoothGatt.GATT_SUCCESS, 0, null
                )
                // An empty buffer means this chunk starts a new message, so the client sees the
                // status return to init.
                if(receivedJson.isEmpty()) {
                    // update status
                    notifyStatus(statusInit)
                }

                // Each chunk is decoded on its own and appended; with chunks {"ssid":"a", and
                // "hidden":true} the first fails to parse and is kept, and the second completes
                // the object.
                receivedJson = receivedJson + String(value, StandardCharsets.UTF_8)
                // if json received is complete, check if it is json valid
                var isJsonValid = true
                if (!TextUtils.isEmpty(receivedJson)) {
                    try {
                        // Parsing here only tests completeness; a failure means more chunks are
                        // expected, and the buffer is left untouched.
                        JSONObject(receivedJson)
                    } catch (ex: JSONException) {
                        isJsonValid = false
                    }

                    if (isJsonValid) {
                        try {
                            val json = JSONObject(receivedJson)
                            // Only ssid is required: getString throws when it is absent, which
                            // lands in the catch and reports failed, while the other keys default
                            // to empty or false. An empty password passes null instead of being
                            // decrypted.
                            val ssidName = json.getString("ssid")
                            val ssidSecurity = json.optString("security")
                            val ssidHidden = json.optBoolean("hidden")
                            val password = json.optString("password")
                            val pass = if(password.isNotEmpty()) aesUtil.decrypt(password) else null
                            ViewUtil.connectToWifi(context, ssidName, pass, ssidSecurity, ssidHidden)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            notifyStatus(statusFailed)
                        }
                        // Cleared once a complete object arrives, whether or not connecting
                        // succeeded, so the next write starts a new message.
                        receivedJson = ""
                    }
                }

            }
            else -> {
                // Writes to any other characteristic are refused with a failure response.
                gattServer?.sendResponse(device, requestId,
                    BluetoothGatt.GATT_FAILURE, 0, null)
            }
        }
    }

    /**
     * A new auth timer begins a new client session, so leftover config, list and scan from the
     * previous one are discarded.
     */
    override fun startAuthTimer(device: BluetoothDevice) {
        super.startAuthTimer(device)
        receivedJson = ""
        btArray = null
        scanObserver?.dispose()
    }

    /**
     * Clears the session and reports not running, restarting the adapter first when the callback
     * has a restart pending; unlike stop it keeps gattServer, callback and the receiver
     * registered.
     */
    override fun reset() {
        connectedDevice = null
        authObserver?.dispose()
        authObserver = null
        callback?.let { if(it.restartPending) { it.restartAdapter() } }

        receivedJson = ""
        btArray = null
        scanObserver?.dispose()
        update(false)
    }

    override fun start(server: BluetoothGattServer, cb: BluetoothController) {
        super.start(server, cb)
        receivedJson = ""
        btArray = null
        scanObserver?.dispose()
        // add wifi receiver
        val filter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // The receiver stays registered until stop unregisters it.
        context.registerReceiver(wifiStateReceiver, filter)
    }

    /**
     * After this, gattServer and connectedDevice are null, so notifyStatus sends nothing until
     * start runs again.
     */
    open fun stop() {
        // stop all subscriber
        authObserver?.dispose()
        authObserver = null

        // reset all
        gattServer = null
        callback = null
        connectedDevice = null
        authenticated = false
        pendingData = ""
        receivedJson = ""
        btArray = null
        scanObserver?.dispose()

        // stop can run when the receiver is not registered, for example a second time after the
        // receiver's connected branch already called it.
        try {
            context.unregisterReceiver(wifiStateReceiver)
        } catch (ex: Exception) {
            // Throws if the receiver is not registered.
        }
    }

    /**
     * Sends nothing unless both a server and a connected device exist; the value is stored on the
     * characteristic before a notification without confirmation is sent.
     */
    private fun notifyStatus(status: String) {
        gattServer?.let { server ->
            connectedDevice?.let { device ->
                val service = server.getService(getServiceUuid())
                // update status
                val characteristic = service.getCharacteristic(statusCharUuid)
                if(characteristic != null) {
                    characteristic.setValue(status)
                    server.notifyCharacteristicChanged(device, characteristic, false)
                }
            }
        }
    }

    abstract fun setRunning(isRunning: Boolean)

    /** Whether the admin is connected, as last told to the player. */
    @JvmField var started = false

    /** Tells the player again whether an admin is connected. */
    fun update(running: Boolean) {
        // Records the flag before passing it to the subclass.
        started = running
        setRunning(running)
    }

    /**
     * Holds the latest broadcast's network info; it is cleared after the connected and failed
     * cases are handled.
     */
    private var networkInfo: NetworkInfo? = null
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION == action) {
                networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                when (networkInfo!!.state) {
                    NetworkInfo.State.UNKNOWN -> println("Wi-Fi State = Unknown")
                    NetworkInfo.State.SUSPENDED -> println("Wi-Fi State = Suspended")
                    // The status must be notified before stop, because stop clears the server and
                    // device that notifyStatus needs.
                    NetworkInfo.State.CONNECTED -> {
                        // update status
                        notifyStatus(statusConnected)
                        networkInfo = null
                        // reset all objects once wifi is connected
                        stop()
                    }
                    NetworkInfo.State.DISCONNECTED -> {
                        // A plain disconnect is ignored; only a failed one removes the network
                        // named by the current connection info and reports failed.
                        if (networkInfo!!.detailedState == NetworkInfo.DetailedState.FAILED) {
                            println("Wi-Fi is Failed")
                            val ssid = wifiManager.connectionInfo?.ssid
                            ViewUtil.removeNetwork(context, wifiManager, ssid)
                            networkInfo = null

                            // update status
                            notifyStatus(statusFailed)
                        }
                    }
                    NetworkInfo.State.CONNECTING -> {
                        println("Wi-Fi State = Connecting")
                        // update status
                        notifyStatus(statusConnecting)
                    }
                    NetworkInfo.State.DISCONNECTING -> {
                        println("Wi-Fi State = Disconnecting")
                    }
                }
            }
        }
    }

    /**
     * Cached list bytes served by offset reads; null means the next read starts a scan.
     */
    @JvmField var btArray: ByteArray? = null
    /**
     * The pending scan subscription, disposed before each new scan and on every reset path.
     */
    private var scanObserver : Disposable? = null
    /**
     * Config text gathered across writes until it parses as a JSON object.
     */
    private var receivedJson = ""
}
