/*
 * Supplies device state by variant: 0 emits a presence message with a freshly built payload and
 * yields Unit, 1 snapshots the current Wi-Fi connection, and every other value creates a
 * RotationSnapshotStore.
 */
package app.connectivity

import android.net.wifi.WifiManager
import com.melrizo.androidutils.provisioning.rotation.RotationManager
import com.melrizo.androidutils.provisioning.rotation.RotationSnapshotStore

class DeviceStateSupplier(
    val host: AppContextHolder,
    val variant: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (variant) {
        0 -> {
            val socketService = host.socketService
            socketService.emit("mdm[presence]", socketService.buildPayload())
            Unit
        }
        1 -> {
            val manager = host.app.applicationContext.getSystemService("wifi") as WifiManager
            val wifiInfo = manager.getConnectionInfo()
            val rawSsid = wifiInfo?.getSSID()
            // A quoted SSID "Lab" becomes Lab, while a blank name, "<unknown ssid>" or missing
            // connection info gives null.
            RotationManager.WifiState(
                rawSsid?.removeSurrounding("\"")?.takeIf { s -> s.isNotBlank() && s != "<unknown ssid>" },
                wifiInfo?.getSupplicantState()?.name
            )
        }
        else -> RotationSnapshotStore(host.app.applicationContext)
    }
}
