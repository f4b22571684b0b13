/*
 * Probes the device for Wi-Fi security and keystore features and collects the answers into a
 * Bundle. report gets the WifiManager and calls four probes in turn. Each probe that can throw
 * catches the failure, logs a WARN event naming the capability and the exception class, and
 * answers false. The StrongBox probe creates a real key in AndroidKeyStore and then tries to
 * delete it. supportsCertChain is not part of the Bundle.
 */
package com.melrizo.androidutils.helper

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException

import app.logging.EventLogger

import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag

import java.security.KeyPairGenerator
import java.security.KeyStore

object WifiCapability {

    /**
     * One flag per probe. A false means either unsupported or the probe failed, and the Bundle
     * does not tell these apart.
     */
    data class Bundle(
        val tls13: Boolean,
        val wpa3: Boolean,
        val wpa3_192bit: Boolean,
        val strongbox: Boolean,
    )

    @SuppressLint("MissingPermission")
    fun report(ctx: Context): Bundle {
        /**
         * The application context is used so the service reference outlives any Activity context
         * passed in.
         */
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return Bundle(
            tls13 = supportsTls13(),
            wpa3 = supportsWpa3Enterprise(wm),
            wpa3_192bit = supportsWpa3Enterprise192bit(wm),
            strongbox = supportsStrongBox(),
        )
    }

    /**
     * Decided by API level alone: true on 34 (UPSIDE_DOWN_CAKE) or higher, with no runtime check.
     */
    fun supportsTls13(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    fun supportsWpa3Enterprise(wm: WifiManager): Boolean = runCatching {
        // The && short-circuits, so isWpa3SaeSupported is read only on API 29 (Q) and above.
        // Anything thrown by the read is logged as wpa3_sae and becomes false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && wm.isWpa3SaeSupported
    }.getOrElse { t ->
        EventLogger.logThreePairsAtLevel(
            Tag.BOOT, EventCode.SYS_CAP, Level.WARN,
            "cap",
            "wpa3_sae",
            "state",
            "probe_failed",
            "cause",
            t.javaClass.simpleName
        )
        false
    }

    fun supportsWpa3Enterprise192bit(wm: WifiManager): Boolean = runCatching {
        // Same pattern as the SAE probe, gated on API 30 (R) and logged as wpa3_suiteb on failure.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wm.isWpa3SuiteBSupported
    }.getOrElse { t ->
        EventLogger.logThreePairsAtLevel(
            Tag.BOOT, EventCode.SYS_CAP, Level.WARN,
            "cap",
            "wpa3_suiteb",
            "state",
            "probe_failed",
            "cause",
            t.javaClass.simpleName
        )
        false
    }

    // Checks via reflection whether WifiEnterpriseConfig exposes setCaCertificates.
    fun supportsCertChain(): Boolean = runCatching {
        // Matches any public method with this name, inherited ones included, whatever its
        // parameter types.
        WifiEnterpriseConfig::class.java.methods.any { it.name == "setCaCertificates" }
    }.getOrElse { t ->
        EventLogger.logThreePairsAtLevel(
            Tag.BOOT, EventCode.SYS_CAP, Level.WARN,
            "cap",
            "set_ca_certs",
            "state",
            "probe_failed",
            "cause",
            t.javaClass.simpleName
        )
        false
    }

    // This probe answers one question: can this device generate a
    // StrongBox-backed key at all? Generates a throwaway RSA key and discards it.
    fun supportsStrongBox(): Boolean {
        // Below API 28 the answer is false without a log entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return try {
            // setIsStrongBoxBacked(true) makes key generation fail when no StrongBox is present,
            // which is what the probe relies on.
            val spec = KeyGenParameterSpec.Builder(
                PROBE_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setIsStrongBoxBacked(true)
                .build()
            KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore",
            ).apply {
                initialize(spec)
                // The returned pair is discarded, but the key stays stored under PROBE_ALIAS until
                // deleted below. If either call throws, control jumps to the catches and cleanup
                // is skipped.
                generateKeyPair()
            }
            // Cleanup is best-effort; failures are ignored.
            runCatching {
                KeyStore.getInstance("AndroidKeyStore").apply {
                    // load(null) must run before entries can be deleted from the keystore.
                    load(null)
                    deleteEntry(PROBE_ALIAS)
                }
            }
            // True as soon as generation succeeded, even if the deletion failed.
            true
        } catch (e: StrongBoxUnavailableException) {
            // Missing StrongBox is an expected answer, so no WARN is logged.
            false
        } catch (t: Throwable) {
            // Any other throwable is logged as strongbox and counted as unsupported.
            EventLogger.logThreePairsAtLevel(
                Tag.BOOT, EventCode.SYS_CAP, Level.WARN,
                "cap",
                "strongbox",
                "state",
                "probe_failed",
                "cause",
                t.javaClass.simpleName
            )
            false
        }
    }

    /**
     * A fixed alias means each run overwrites and deletes the same entry instead of adding keys.
     */
    private const val PROBE_ALIAS = "_melrizo_strongbox_probe"
}
