// Stand-in for the MDM service `AppContextHolder` (issue 5), not written yet: only the members the
// enterprise Wi-Fi code and the SD-card auto-config read. The real class replaces this file and
// keeps these members.
package app.connectivity

import android.content.Context
import com.melrizo.androidutils.data.entity.WifiAccessPoints
import com.melrizo.androidutils.provisioning.rotation.RotationManager
import com.melrizo.androidutils.service.RotationManagerProvider

open class AppContextHolder(app: Context) : EnterpriseWifiHost(app) {
    val context: Context get() = app

    override val rotationManager: RotationManager by lazy(RotationManagerProvider(this))

    /** Adds and joins the network (SD-card auto-config); 2 when done. */
    fun connectToWifiNw(ap: WifiAccessPoints): Int? {
        util.ViewUtil.connectToWifi(context, ap.ssid, ap.password, ap.type, ap.hidden)
        return 2
    }

    /** The socket the presence is emitted on; the stand-in sends nothing. */
    @JvmField val socketService = SocketService()

    class SocketService {
        fun emit(event: String, payload: Any?) {}
        fun buildPayload(): Any? = null
    }
}
