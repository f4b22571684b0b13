package com.melrizo.androidutils.service

import android.net.wifi.WifiManager
import com.melrizo.androidutils.helper.EnterpriseWifiStatus
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag
import app.connectivity.AppContextHolder
import java.util.Locale
import kotlin.jvm.internal.FunctionReferenceImpl
import app.logging.EventLogger
import wifi.WifiSelectionParser

/**
 * Reads the last known connection state for an enterprise SSID from
 * Android's saved WifiConfiguration store.
 *
 * Returns null when:
 *  - The SSID is not in the saved networks (no profile).
 *  - The profile has no disable-reason annotation.
 *  - The reason does not indicate a credential or RADIUS failure.
 *  - The wifi API throws (logged as degraded).
 */
@Suppress("TooGenericExceptionCaught", "DEPRECATION")
internal class EnterpriseWifiProbe(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    (String) -> Any? {

    override fun invoke(ssid: String): EnterpriseWifiStatus? {
        val holder = receiver as AppContextHolder
        try {
            val wifiManager = holder.context.applicationContext.getSystemService("wifi") as WifiManager
            val configuredNetworks = wifiManager.configuredNetworks
            if (configuredNetworks != null) {
                // The saved SSID is quoted ("Office"); ssid is the bare SSID.
                val configuration = configuredNetworks.firstOrNull { it.SSID?.trim()?.removeSurrounding("\"") == ssid } ?: return null
                val reason = WifiSelectionParser.readDisableReason(configuration) ?: return null
                val code = reason.code
                val reasonName = reason.reasonName
                if (code == 0 || reasonName == null) {
                    return null
                }
                // Locale.ROOT keeps the case mapping independent of the device locale; under a
                // Turkish locale, 'i' would not become 'I'.
                val upper = reasonName.uppercase(Locale.ROOT)
                // These are substring checks; wrong-password and missing-credential reasons both
                // give BAD_CREDENTIALS, and only AUTHENTICATION_FAILURE gives RADIUS_REJECTED.
                if (upper.contains("WRONG_PASSWORD", false)) {
                    return EnterpriseWifiStatus.BAD_CREDENTIALS
                }
                if (upper.contains("NO_CREDENTIALS", false)) {
                    return EnterpriseWifiStatus.BAD_CREDENTIALS
                }
                if (upper.contains("AUTHENTICATION_FAILURE", false)) {
                    return EnterpriseWifiStatus.RADIUS_REJECTED
                }
                return null
            }
        } catch (e: Throwable) {
            // The ssid is redacted before logging, and the probe still returns null, so callers
            // see a failure the same as no status.
            EventLogger.emitAtLevel(
                Tag.MDM, EventCode.ENTWIFI_STATE, Level.WARN,
                "to", "probe_degraded",
                "ssid", EventLogger.redact("ssid", ssid),
                "cause", e.javaClass.simpleName,
            )
        }
        return null
    }
}
