/*
 * Finds .cfg files in an autoconfig folder under an optional override root and external storage,
 * then decrypts and parses each into an AutoConfigPayload. It hands the networks to the
 * AppContextHolder. scanAndApply walks the roots, and processCfgFile runs read, envelope parse,
 * decrypt and Gson parse, stopping at the first failure. applyPayload indexes EAP profiles by id
 * and sends each Wi-Fi entry down the PSK or the enterprise path. Both paths end in asynchronous
 * calls whose results are only logged on error.
 */
package com.melrizo.androidutils.provisioning

import app.connectivity.AppContextHolder
import app.logging.EventLogger

import android.os.Environment

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.melrizo.androidutils.data.entity.WifiAccessPoints
import com.melrizo.androidutils.helper.AesProvisioningCrypto
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag

import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileFilter
import java.util.ArrayList
import java.util.LinkedHashSet

import org.json.JSONObject

/**
 * gson is used only for the decrypted payload; the outer envelope is parsed with org.json.
 */
class AutoConfigScanner(
    private val mdmService: AppContextHolder,
    private val gson: Gson,
) {

    // Scans `autoconfig/*.cfg` under every candidate root, decrypts each file via
    // AesProvisioningCrypto and applies its payload. Every root is scanned, not just
    // the first one. Returns the number of files applied.
    fun scanAndApply(root: File? = null): Int {
        // Roots are deduplicated by absolute path, with the override first.
        val candidates = candidateRoots(root)
        var filesApplied = 0
        for (candidate in candidates) {
            val autoconfigDir = File(candidate, AUTOCONFIG_DIR)
            // Roots without an autoconfig folder are skipped without logging.
            if (!autoconfigDir.exists() || !autoconfigDir.isDirectory) {
                continue
            }
            // listFiles gives null on an I/O error, which is treated as no files. Files are
            // handled in the order the filesystem returns them.
            val files = autoconfigDir.listFiles(CFG_FILE_FILTER) ?: continue
            for (file in files) {
                // A file counts once its payload parsed, even if its networks later fail. Example:
                // three files, one fails decryption, so the count is 2.
                if (processCfgFile(file)) filesApplied++
            }
        }
        // The summary is logged even when no root exists.
        EventLogger.logStringTwoLongs(
            Tag.CFG,
            EventCode.CFG_APPLY,
            "src", "autoconfig",
            "files", filesApplied.toLong(),
            "roots", candidates.size.toLong(),
        )
        return filesApplied
    }

    /**
     * The nested add drops null, missing and non-directory paths. Two different paths to the same
     * directory count as two roots, because absolutePath does not resolve links.
     */
    private fun candidateRoots(override: File?): List<File> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<File>()
        fun add(f: File?) {
            if (f == null || !f.exists() || !f.isDirectory) return
            val key = f.absolutePath
            if (seen.add(key)) out.add(f)
        }
        add(override)
        add(Environment.getExternalStorageDirectory())
        return out
    }

    private fun processCfgFile(file: File): Boolean {
        // The size is logged before reading; length() is 0 for a file that vanished.
        EventLogger.logPairsWithLong(
            Tag.CFG,
            EventCode.CFG_APPLY,
            "src", "autoconfig",
            "ev", "read",
            "bytes", file.length(),
        )
        val envelopeJson: String
        try {
            envelopeJson = file.readText(Charsets.UTF_8)
        } catch (t: Throwable) {
            EventLogger.logThreePairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "read_failed",
                "cause", t.javaClass.simpleName,
            )
            return false
        }
        val envelopeString: String
        try {
            val envelope = JSONObject(envelopeJson)
            // Non-object JSON throws here. A missing "data" key yields a blank string, which the
            // blank check below rejects.
            envelopeString = envelope.optString("data")
        } catch (t: Throwable) {
            EventLogger.logThreePairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "envelope_parse",
                "cause", t.javaClass.simpleName,
            )
            return false
        }
        if (envelopeString.isBlank()) {
            EventLogger.logTwoPairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "empty_envelope",
            )
            return false
        }
        // A null result means decryption failed.
        val plaintext = AesProvisioningCrypto.decrypt(envelopeString)
        if (plaintext == null) {
            EventLogger.logTwoPairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "decrypt_failed",
            )
            return false
        }
        val payload: AutoConfigPayload
        try {
            // A null result from Gson returns false without a log. Only JsonSyntaxException is
            // caught; other exceptions leave scanAndApply.
            payload = gson.fromJson(
                plaintext, AutoConfigPayload::class.java,
            ) ?: return false
        } catch (e: JsonSyntaxException) {
            EventLogger.logThreePairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "payload_parse",
                "cause", "JsonSyntaxException",
            )
            return false
        }
        // applyPayload only dispatches the work, so true does not mean a network was added.
        applyPayload(payload)
        return true
    }

    internal fun applyPayload(payload: AutoConfigPayload) {
        val wifis = payload.wifis.orEmpty()
        val ethernets = payload.ethernets.orEmpty()
        val eapProfiles = payload.eapProfiles.orEmpty()
        // Profiles with a null or blank id are dropped. With duplicate ids, toMap keeps the last
        // one.
        val eapById: Map<String, ProvisioningEapProfile> = eapProfiles
            .mapNotNull { it.id?.takeIf { id -> id.isNotBlank() }?.let { id -> id to it } }
            .toMap()
        EventLogger.logStringTwoLongs(
            Tag.CFG,
            EventCode.CFG_APPLY,
            "src", "autoconfig",
            "wifis", wifis.size.toLong(),
            "eaps", eapProfiles.size.toLong(),
        )
        // Each entry is handled on its own, so a rejected entry does not stop the rest.
        for (w in wifis) applyWifi(w, eapById)
        for (eth in ethernets) {
            // Ethernet entries are not applied; each one is logged as rejected.
            EventLogger.logThreePairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "ethernet_unsupported",
                "security", eth.security,
            )
        }
    }

    private fun applyWifi(
        w: ProvisioningWifi,
        eapById: Map<String, ProvisioningEapProfile>,
    ) {
        // The SSID is trimmed, so "  " is rejected. The trimmed form is used for the connection
        // and for logging.
        val ssid = w.ssid?.trim().orEmpty()
        if (ssid.isEmpty()) {
            EventLogger.logTwoPairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "blank_ssid",
            )
            return
        }
        val security = w.security?.uppercase().orEmpty()
        // Only WPA2_ENTERPRISE after uppercasing takes the enterprise path, so "wpa2_enterprise"
        // matches. Every other value goes to applyPsk.
        if (security == "WPA2_ENTERPRISE") {
            applyEnterprise(w, ssid, eapById)
        } else {
            applyPsk(w, ssid, security)
        }
    }

    private fun applyPsk(w: ProvisioningWifi, ssid: String, security: String) {
        // The security value is used as the access point type; blank means OPEN.
        val typeRaw = security.ifBlank { "OPEN" }
        // hidden defaults to false; psk is passed as given and may be null.
        val entity = WifiAccessPoints(
            ssid,
            typeRaw,
            w.hidden ?: false,
            w.psk,
        )
        EventLogger.logFourPairsPlain(
            Tag.CFG,
            EventCode.CFG_APPLY,
            "src", "autoconfig",
            "ev", "psk",
            "ssid", EventLogger.computeHmac("ssid", ssid),
            "type", entity.type,
        )
        // connectToWifiNw runs on the io scheduler and, with no observeOn, the callbacks run there
        // too. The error consumer keeps failures out of the global RxJava error handler. The
        // Disposable is not kept.
        Single.fromCallable { mdmService.connectToWifiNw(entity) }
            .subscribeOn(Schedulers.io())
            .subscribe(
                ConsumerSingleObserver(
                    Consumer<Int?> { handlePskResult(it) },
                    Consumer<Throwable> { t -> handlePskError(ssid, t) },
                ),
            )
    }

    private fun applyEnterprise(
        w: ProvisioningWifi,
        ssid: String,
        eapById: Map<String, ProvisioningEapProfile>,
    ) {
        // A blank id is treated like a missing one.
        val profileId = w.eapProfileId?.takeIf { it.isNotBlank() }
        if (profileId == null) {
            EventLogger.logThreePairs(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "missing_eap_profile_id",
                "ssid", EventLogger.computeHmac("ssid", ssid),
            )
            return
        }
        // The id must equal a profile id exactly, case included.
        val eap = eapById[profileId]
        if (eap == null) {
            EventLogger.logFourPairsPlain(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "eap_profile_not_found",
                "ssid", EventLogger.computeHmac("ssid", ssid),
                "eap", profileId,
            )
            return
        }
        // Wrap as a v3 provisioning envelope.
        val envelope = JSONObject().apply {
            put("v", 3)
            put("networkProfileId", JSONObject.NULL)
            put("name", w.name ?: ssid)
            put("connection", "WIFI")
            // w.security keeps its original casing, since only an uppercased copy was compared.
            put("security", w.security ?: "WPA2_ENTERPRISE")
            put("hidden", w.hidden ?: false)
            put("ssid", ssid)
            put(
                "eapProfile", JSONObject().apply {
                    put("id", eap.id)
                    put("name", eap.name)
                    put("authentication", eap.authentication)
                    put("certificateFormat", eap.certificateFormat)
                    put("identity", eap.identity)
                    put("peapPassword", eap.peapPassword)
                    put("certificateInfo", eap.certificateInfo)
                    put("privateKeyInfo", eap.privateKeyInfo)
                    put("keyPassphrase", eap.keyPassphrase)
                    put("caCertificateInfo", eap.caCertificateInfo)
                    put("domainSuffixMatch", eap.domainSuffixMatch)
                },
            )
        }
        // The log carries the auth method and the hashed SSID only; no passwords are logged.
        EventLogger.logFourPairsPlain(
            Tag.CFG,
            EventCode.CFG_APPLY,
            "src", "autoconfig",
            "ev", "enterprise",
            "ssid", EventLogger.computeHmac("ssid", ssid),
            "auth", eap.authentication,
        )
        // No scheduler is set here, unlike the PSK path.
        mdmService.submitPayload(envelope.toString())
            .subscribe(
                ConsumerSingleObserver(
                    Consumer<Int?> { handleEnterpriseResult(it) },
                    Consumer<Throwable> { t -> handleEnterpriseError(ssid, t) },
                ),
            )
    }

    companion object {
        // Name of the folder scanned under each candidate root.
        internal const val AUTOCONFIG_DIR = "autoconfig"
        private val CFG_FILE_FILTER: FileFilter = FileFilter(::isCfgFile)

        /**
         * Hidden files are skipped, and the suffix check is case-sensitive, so "A.CFG" is ignored.
         */
        private fun isCfgFile(f: File): Boolean =
            !f.isHidden && f.isFile && f.name.endsWith(".cfg")

        /**
         * Result codes are ignored; only errors are logged.
         */
        private fun handlePskResult(resultCode: Int?) { /* pass-through */ }

        /**
         * The PSK connection call threw; the SSID is logged as an HMAC.
         */
        private fun handlePskError(ssid: String, t: Throwable) {
            EventLogger.logFourPairsPlain(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "add_wifi_threw",
                "ssid", EventLogger.computeHmac("ssid", ssid),
                "cause", t.javaClass.simpleName,
            )
        }

        private fun handleEnterpriseResult(resultCode: Int?) { /* pass-through */ }

        /**
         * The enterprise submitPayload call failed; the SSID is logged as an HMAC.
         */
        private fun handleEnterpriseError(ssid: String, t: Throwable) {
            EventLogger.logFourPairsPlain(
                Tag.CFG, EventCode.CFG_REJECT,
                "src", "autoconfig",
                "reason", "set_auth_threw",
                "ssid", EventLogger.computeHmac("ssid", ssid),
                "cause", t.javaClass.simpleName,
            )
        }
    }
}
