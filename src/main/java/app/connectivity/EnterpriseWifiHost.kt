package app.connectivity

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import app.logging.EventLogger
import com.melrizo.androidutils.helper.EnterpriseWifiException
import com.melrizo.androidutils.helper.EnterpriseWifiHelper
import com.melrizo.androidutils.helper.EnterpriseWifiStatus
import com.melrizo.androidutils.provisioning.rotation.RotationManager
import com.melrizo.androidutils.provisioning.rotation.RotationSnapshot
import com.melrizo.androidutils.provisioning.rotation.RotationSnapshotStore
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The enterprise Wi-Fi (802.1X) part of the MDM service ([AppContextHolder]): the state that
 * NetworkAuthCommand, the rotation watchdog and its callbacks read and write, and the apply of a
 * v=3 profile. The MDM service sends the status to the server by overriding [emitCapabilities]
 * and [emitClear], and builds [rotationManager] with RotationManagerProvider.
 */
abstract class EnterpriseWifiHost(@JvmField val app: Context) {

    class Prefs(private val sp: SharedPreferences) {
        fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()
        fun getString(key: String): String? = sp.getString(key, null)
    }

    @JvmField val prefs = Prefs(app.getSharedPreferences("mdm_service", Context.MODE_PRIVATE))
    @JvmField var infoId: String? = prefs.getString("info_id")
    @JvmField var ssid: String? = prefs.getString("ssid")

    /** Status wire code, its detail and the profile id it is for (the rotation status probe reads them). */
    var networkAuthStatus: String? = null
    var networkAuthDetail: String? = null
    var networkProfileId: String? = null

    /** SSIDs whose escrowed profile is being re-applied: no snapshot and no watchdog for those. */
    val rollbackSsids: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val snapshotStore: RotationSnapshotStore by lazy { RotationSnapshotStore(app) }

    abstract val rotationManager: RotationManager

    fun setStatus(status: String) {
        networkAuthStatus = status
        networkProfileId = infoId
    }

    fun setStatusDetail(detail: String?) {
        networkAuthDetail = detail
    }

    /** Reports the status; the MDM service sends it over its socket. */
    open fun emitCapabilities() {
        EventLogger.logThreePairsPlain(Tag.MDM, EventCode.MDM_REPORT, "ev", "entwifi_status", "status", networkAuthStatus, "profile", networkProfileId)
    }

    /** Reports that the profile [profileId] was cleared. */
    open fun emitClear(profileId: String?) {
        EventLogger.logTwoPairs(Tag.MDM, EventCode.MDM_REPORT, "ev", "entwifi_cleared", "profile", profileId)
    }

    fun clearPersistedState() {
        infoId = null
        ssid = null
        networkAuthStatus = null
        networkAuthDetail = null
        networkProfileId = null
        listOf("info_id", "ssid", "transition").forEach { prefs.putString(it, null) }
    }

    /** Runs a network-auth command (v=3 envelope); the result code is 2. */
    fun applyConfig(payload: String): Single<Int> = Single.fromCallable(NetworkAuthCommand(payload, this)).map { it as Int }

    /** The same, off the caller's thread (the SD-card auto-config). */
    fun submitPayload(payload: String): Single<Int> = applyConfig(payload).subscribeOn(Schedulers.io())

    fun provisionPeap(helper: EnterpriseWifiHelper, eap: JSONObject, ssid: String, hidden: Boolean, payload: String) {
        val cfg = helper.createPeapConfig(eap.optString("identity"), eap.optString("peapPassword"), caChain(eap), eap.optString("domainSuffixMatch"))
        applyNetwork(helper, ssid, hidden, cfg, payload, null)
    }

    /** certificateFormat PKCS12 takes certificateInfo as a PKCS#12 file; else certificateInfo and privateKeyInfo are PEM/DER. */
    fun provisionEapTls(helper: EnterpriseWifiHelper, eap: JSONObject, ssid: String, hidden: Boolean, payload: String) {
        val alias = EnterpriseWifiHelper.aliasFor(ssid)
        val cert = blob(eap.optString("certificateInfo"))
        val pass = eap.optString("keyPassphrase").ifEmpty { null }
        val installed = if (eap.optString("certificateFormat").uppercase(Locale.ROOT) == "PKCS12") {
            helper.installEapTlsFromPkcs12(cert, pass, alias)
        } else {
            helper.installEapTlsFromPemDer(cert, blob(eap.optString("privateKeyInfo")), pass, alias)
        }
        val km = installed.getOrElse { return fail(it) }
        val cfg = helper.createEapTlsConfig(alias, km.chain, km.privateKey, caChain(eap), eap.optString("domainSuffixMatch"))
        applyNetwork(helper, ssid, hidden, cfg, payload, alias)
    }

    /**
     * Replaces the networks saved under [ssid] with the new profile, then (outside a rollback)
     * snapshots the payload, escrowing the previous one, and arms the rotation watchdog.
     */
    private fun applyNetwork(helper: EnterpriseWifiHelper, ssid: String, hidden: Boolean, cfg: WifiEnterpriseConfig, payload: String, alias: String?) {
        val wifi = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val oldAlias = helper.previousAliasForSsid(ssid)?.takeIf { it != alias }
        @Suppress("DEPRECATION")
        wifi.configuredNetworks.orEmpty().filter { it.SSID == "\"$ssid\"" }
            .forEach { helper.removeEnterpriseNetwork(it.networkId, oldAlias) }
        val netId = helper.addEnterpriseNetwork(ssid, hidden, cfg).getOrElse { return fail(it) }
        setStatus(EnterpriseWifiStatus.UNKNOWN.toWireString())
        setStatusDetail("Network $netId added, waiting for connection")
        if (ssid in rollbackSsids) return
        val store = snapshotStore
        val transition = if (store.load(ssid) != null) RotationSnapshot.Transition.ROTATED else RotationSnapshot.Transition.FIRST_INSTALL
        store.escrowLive(ssid)
        store.save(RotationSnapshot(ssid, System.currentTimeMillis(), payload, transition))
        rotationManager.onApplied(ssid, transition)
    }

    private fun fail(t: Throwable) {
        setStatus(((t as? EnterpriseWifiException)?.status ?: EnterpriseWifiStatus.UNKNOWN).toWireString())
        setStatusDetail(t.message)
    }

    private fun caChain(eap: JSONObject): List<X509Certificate>? {
        val info = eap.optString("caCertificateInfo").ifBlank { return null }
        return CertificateFactory.getInstance("X.509").generateCertificates(ByteArrayInputStream(blob(info)))
            .map { it as X509Certificate }
    }

    // Blobs come as PEM text or as Base64 of the file's bytes.
    private fun blob(text: String): ByteArray =
        if (text.contains("-----BEGIN")) text.toByteArray(Charsets.US_ASCII) else Base64.getMimeDecoder().decode(text)
}
