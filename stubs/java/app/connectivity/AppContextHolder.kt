// Stand-in for the MDM service `AppContextHolder` (issue 5), not written yet: only the members the
// enterprise Wi-Fi code reads. The real class replaces this file and keeps these members.
package app.connectivity

import android.content.Context
import com.melrizo.androidutils.provisioning.rotation.RotationManager
import com.melrizo.androidutils.service.RotationManagerProvider

open class AppContextHolder(app: Context) : EnterpriseWifiHost(app) {
    val context: Context get() = app

    override val rotationManager: RotationManager by lazy(RotationManagerProvider(this))

    /** The socket the presence is emitted on; the stand-in sends nothing. */
    @JvmField val socketService = SocketService()

    class SocketService {
        fun emit(event: String, payload: Any?) {}
        fun buildPayload(): Any? = null
    }
}
