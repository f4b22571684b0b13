package wifi

import android.net.wifi.WifiConfiguration

/** Reads why the framework disabled a saved network (its NetworkSelectionStatus, a system API, by reflection). */
object WifiSelectionParser {

    class DisableReason(val code: Int, val reasonName: String?)

    /** Null when the status can't be read. */
    fun readDisableReason(config: WifiConfiguration): DisableReason? = runCatching {
        val status = config.javaClass.getMethod("getNetworkSelectionStatus").invoke(config)
        val code = status.javaClass.getMethod("getNetworkSelectionDisableReason").invoke(status) as Int
        val name = status.javaClass.getMethod("getNetworkSelectionDisableReasonString", Int::class.javaPrimitiveType)
            .invoke(null, code) as String?
        DisableReason(code, name)
    }.getOrNull()
}
