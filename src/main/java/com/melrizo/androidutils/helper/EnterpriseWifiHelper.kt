/*
 * Provisions EAP-TLS and PEAP enterprise Wi-Fi on a device where this app is Device Owner. Client
 * key material arrives as PKCS#12 or PEM/DER bytes. CertConverter parses it, and
 * DevicePolicyManager installs it under an alias. A WifiEnterpriseConfig is then built from the
 * same material and added as a network through WifiManager. On S and later, the key must be
 * installed before createEapTlsConfig runs, because the config refers to the key only by alias.
 * Install, add and remove return Result with an EnterpriseWifiException status, and most steps log
 * an ENTWIFI_STATE event with aliases, identities and SSIDs passed through computeHmac.
 */
package com.melrizo.androidutils.helper

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.os.Build
import com.melrizo.androidutils.AdminReceiver
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag
import app.scheduling.PlatformApi
import java.security.PrivateKey
import java.security.cert.X509Certificate
import app.logging.EventLogger

/**
 * Binds the helper to one Context, policy manager, Wi-Fi manager and admin component. The primary
 * constructor lets these be supplied directly, and every policy call below passes adminComp as the
 * admin.
 */
@SuppressLint("MissingPermission")
class EnterpriseWifiHelper(
    private val ctx: Context,
    private val dpm: DevicePolicyManager,
    private val wifiManager: WifiManager,
    private val adminComp: ComponentName,
) {
    /**
     * Resolves both system services and the AdminReceiver component from the application context,
     * while ctx itself is kept as given.
     */
    constructor(ctx: Context) : this(
        ctx = ctx,
        dpm = ctx.applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager,
        wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager,
        adminComp = ComponentName(ctx.applicationContext, AdminReceiver::class.java),
    )

    /**
     * Checks Device Owner first, then parses, then installs, so a non-owner fails with
     * DEVICE_NOT_PROVISIONED without the bytes being read. A parse error becomes CERT_UNUSABLE and
     * carries the error message. On success, the parsed KeyMaterial is returned so the caller can
     * build a config from the same key and chain.
     */
    fun installEapTlsFromPkcs12(
        p12Bytes: ByteArray,
        p12Password: String?,
        alias: String,
    ): Result<CertConverter.KeyMaterial> {
        if (!isDeviceOwner()) {
            EventLogger.logThreePairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "device_not_provisioned", "reason", "no_device_owner", "fmt", "pkcs12",
            )
            return Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.DEVICE_NOT_PROVISIONED,
                "DPM not available — Utils not Device Owner. Install requires the SEI baked-DO ROM.",
            ))
        }
        val km = CertConverter.pkcs12ToKeyMaterial(p12Bytes, p12Password).getOrElse { err ->
            EventLogger.logFourPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "cert_unusable", "reason", "parse", "fmt", "pkcs12",
                "cause", err.javaClass.simpleName,
            )
            return Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.CERT_UNUSABLE, "PKCS#12 parse: ${err.message}",
            ))
        }
        return doInstallKeyPair(km, alias)
    }

    /**
     * Follows the same flow as the PKCS#12 path, but autoDetectPemDer reads separate certificate
     * and key blobs, with keyPassword for an encrypted key. Log events carry fmt=pem so the two
     * paths can be told apart.
     */
    fun installEapTlsFromPemDer(
        certBlob: ByteArray,
        keyBlob: ByteArray,
        keyPassword: String?,
        alias: String,
    ): Result<CertConverter.KeyMaterial> {
        if (!isDeviceOwner()) {
            EventLogger.logThreePairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "device_not_provisioned", "reason", "no_device_owner", "fmt", "pem",
            )
            return Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.DEVICE_NOT_PROVISIONED,
                "DPM not available — Utils not Device Owner. Install requires the SEI baked-DO ROM.",
            ))
        }
        val km = CertConverter.autoDetectPemDer(certBlob, keyBlob, keyPassword).getOrElse { err ->
            EventLogger.logFourPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "cert_unusable", "reason", "parse", "fmt", "pem",
                "cause", err.javaClass.simpleName,
            )
            return Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.CERT_UNUSABLE, "PEM/DER parse: ${err.message}",
            ))
        }
        return doInstallKeyPair(km, alias)
    }

    /**
     * Performs the install step shared by both parsers. A false result from the install call, or
     * any non-security throw, gives CERT_UNUSABLE. A SecurityException gives
     * DEVICE_NOT_PROVISIONED. Below N, an empty chain throws at chain[0] and lands in the
     * Throwable branch.
     */
    private fun doInstallKeyPair(
        km: CertConverter.KeyMaterial,
        alias: String,
    ): Result<CertConverter.KeyMaterial> {
        return try {
            // From N on, the whole chain is handed to PlatformApi. Below N, only the leaf chain[0]
            // is installed.
            val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PlatformApi.installKeyPair(
                    dpm,
                    adminComp,
                    km.privateKey,
                    km.chain,
                    alias,
                )
            } else {
                dpm.installKeyPair(adminComp, km.privateKey, km.chain[0], alias)
            }
            // A false return means the policy manager refused the pair without throwing.
            if (!installed) {
                EventLogger.logWithTwoPairs(
                    Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                    "to", "keypair_rejected", "alias", EventLogger.computeHmac("alias", alias),
                )
                return Result.failure(EnterpriseWifiException(
                    EnterpriseWifiStatus.CERT_UNUSABLE, "installKeyPair returned false",
                ))
            }
            EventLogger.logPairsWithLong(
                Tag.NET, EventCode.ENTWIFI_STATE, "to", "keypair_installed",
                "alias", EventLogger.computeHmac("alias", alias),
                "chain", km.chain.size.toLong(),
            )
            // API 31+: also need to grant access to Wi-Fi auth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Grant failures are only logged. Since the key pair is already installed, the
                // method still returns success, and a false grant result appears in the log as
                // ok=false.
                runCatching {
                    val granted = dpm.grantKeyPairToWifiAuth(alias)
                    EventLogger.logThreePairsPlain(
                        Tag.NET, EventCode.ENTWIFI_STATE, "to", "keypair_granted",
                        "alias", EventLogger.computeHmac("alias", alias), "ok", granted.toString(),
                    )
                }.onFailure { err ->
                    EventLogger.logWithTwoPairs(
                        Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                        "to", "grant_failed", "cause", err.javaClass.simpleName,
                    )
                }
            }
            Result.success(km)
        } catch (e: SecurityException) {
            // This catch must stay ahead of the Throwable one, since SecurityException is also a
            // Throwable and would otherwise be reported as CERT_UNUSABLE.
            EventLogger.logWithTwoPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "device_not_provisioned", "reason", "security_exception",
            )
            Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.DEVICE_NOT_PROVISIONED,
                "DPM threw SecurityException at install: ${e.message ?: "no detail"}",
            ))
        } catch (e: Throwable) {
            EventLogger.logThreePairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "cert_unusable", "reason", "install_threw", "cause", e.javaClass.simpleName,
            )
            Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.CERT_UNUSABLE, "installKeyPair: ${e.message}",
            ))
        }
    }

    /**
     * Builds an EAP-TLS config with no phase 2. chain must be non-empty, because chain[0] supplies
     * the identity and, below O, the client certificate. privateKey is not read on S and later. A
     * null or blank domain leaves suffix matching unset.
     */
    fun createEapTlsConfig(
        alias: String,
        chain: Array<X509Certificate>,
        privateKey: PrivateKey,
        caChain: List<X509Certificate>? = null,
        domain: String? = null,
    ): WifiEnterpriseConfig {
        // Takes the outer identity from the certificate itself rather than from the caller, so it
        // follows whatever SAN or subject the leaf carries.
        val identity = deriveIdentityFromLeaf(chain[0])
        EventLogger.logThreePairsTail(
            Tag.NET, EventCode.ENTWIFI_STATE, "to", "config_built",
            "id", EventLogger.computeHmac("identity", identity),
            "alias", EventLogger.computeHmac("alias", alias),
            "chain", chain.size.toLong(),
        )
        return WifiEnterpriseConfig().apply {
            setEapMethod(WifiEnterpriseConfig.Eap.TLS)
            setPhase2Method(WifiEnterpriseConfig.Phase2.NONE)
            setIdentity(identity)
            // From S on, the key is referenced by alias, so it must already be installed under
            // that alias. From O to R, the key and chain are embedded directly. Below O, the key
            // and the leaf are.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setClientKeyPairAlias(alias)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                setClientKeyEntryWithCertificateChain(privateKey, chain)
            } else {
                setClientKeyEntry(privateKey, chain[0])
            }
            applyCa(this, caChain)
            if (!domain.isNullOrBlank()) {
                setDomainSuffixMatch(domain)
            }
        }
    }

    /**
     * Builds a PEAP config with MSCHAPv2 inside the tunnel. The real username and password go into
     * phase 2, while the fixed outer identity "anonymous" is what appears before the tunnel is up.
     * CA and domain handling is shared with EAP-TLS through applyCa.
     */
    fun createPeapConfig(
        username: String,
        password: String,
        caChain: List<X509Certificate>? = null,
        domain: String? = null,
    ): WifiEnterpriseConfig {
        return WifiEnterpriseConfig().apply {
            setEapMethod(WifiEnterpriseConfig.Eap.PEAP)
            setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2)
            setIdentity(username)
            setPassword(password)
            setAnonymousIdentity("anonymous")
            applyCa(this, caChain)
            if (!domain.isNullOrBlank()) {
                setDomainSuffixMatch(domain)
            }
        }
    }

    /**
     * Wraps cfg in a WifiConfiguration and adds it. The SSID is wrapped in double quotes, as
     * WifiConfiguration expects for a plain-text name, so Office is stored as "Office" with the
     * quotes. Wi-Fi is switched on first if it is off. Every failure, whether a negative id or an
     * exception, is reported as DEVICE_NOT_PROVISIONED.
     */
    fun addEnterpriseNetwork(
        ssid: String,
        hidden: Boolean,
        cfg: WifiEnterpriseConfig,
    ): Result<Int> {
        return try {
            val net = WifiConfiguration().apply {
                SSID = "\"$ssid\""
                hiddenSSID = hidden
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
                enterpriseConfig = cfg
            }
            if (!wifiManager.isWifiEnabled) wifiManager.setWifiEnabled(true)
            val netId = wifiManager.addNetwork(net)
            // addNetwork signals rejection with a negative id such as -1 rather than throwing, so
            // the id must be checked before it is enabled.
            if (netId < 0) {
                EventLogger.logPairsAndLong(
                    Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                    "to", "add_rejected", "reason", "not_system_app", "net", netId.toLong(),
                )
                return Result.failure(EnterpriseWifiException(
                    EnterpriseWifiStatus.DEVICE_NOT_PROVISIONED,
                    "addNetwork returned $netId (need platform-signed sei flavor)",
                ))
            }
            // true requests a connection attempt. Its boolean result is not checked, so success
            // here means the network was added, not that it connected.
            wifiManager.enableNetwork(netId, true)
            EventLogger.logPairsWithLong(
                Tag.NET, EventCode.ENTWIFI_STATE, "to", "network_added",
                "ssid", EventLogger.computeHmac("ssid", ssid), "net", netId.toLong(),
            )
            Result.success(netId)
        } catch (e: Throwable) {
            EventLogger.logWithTwoPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "add_threw", "cause", e.javaClass.simpleName,
            )
            Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.DEVICE_NOT_PROVISIONED,
                "addEnterpriseNetwork: ${e.message}",
            ))
        }
    }

    /**
     * Disables and removes the network, then deletes the previousAlias key pair, but only when
     * previousAlias is given and the app is Device Owner. A false from removeNetwork is logged as
     * ok=false and still returns success. A SecurityException during key removal is logged as a
     * warning. Any other throw from key removal reaches the outer catch and returns UNKNOWN, even
     * though the network is already removed by then.
     */
    fun removeEnterpriseNetwork(
        networkId: Int,
        previousAlias: String? = null,
    ): Result<Unit> {
        return try {
            wifiManager.disableNetwork(networkId)
            val ok = wifiManager.removeNetwork(networkId)
            EventLogger.logPairsWithLong(
                Tag.NET, EventCode.ENTWIFI_STATE, "to", "network_removed",
                "ok", ok.toString(), "net", networkId.toLong(),
            )
            if (previousAlias != null && isDeviceOwner()) {
                try {
                    PlatformApi.removeKeyPair(dpm, adminComp, previousAlias)
                    EventLogger.logTwoPairs(
                        Tag.NET, EventCode.ENTWIFI_STATE, "to", "keypair_removed",
                        "alias", EventLogger.computeHmac("alias", previousAlias),
                    )
                } catch (e: SecurityException) {
                    EventLogger.logWithTwoPairs(
                        Tag.NET, EventCode.ENTWIFI_STATE, Level.WARN,
                        "to", "keypair_remove_denied", "reason", "security_exception",
                    )
                }
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            EventLogger.logWithTwoPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "remove_threw", "cause", e.javaClass.simpleName,
            )
            Result.failure(EnterpriseWifiException(
                EnterpriseWifiStatus.UNKNOWN,
                "removeEnterpriseNetwork: ${e.message}",
            ))
        }
    }

    /**
     * Deletes a key pair and reports nothing back. A non-owner skips the call, and every outcome,
     * including a denial, is only logged.
     */
    fun removeKeyPairBestEffort(alias: String) {
        if (!isDeviceOwner()) {
            EventLogger.logThreePairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.WARN,
                "to", "gc_skipped", "reason", "no_device_owner",
                "alias", EventLogger.computeHmac("alias", alias),
            )
            return
        }
        try {
            PlatformApi.removeKeyPair(dpm, adminComp, alias)
            EventLogger.logTwoPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, "to", "gc_ok",
                "alias", EventLogger.computeHmac("alias", alias),
            )
        } catch (e: SecurityException) {
            EventLogger.logThreePairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.WARN,
                "to", "gc_denied", "alias", EventLogger.computeHmac("alias", alias),
                "reason", "security_exception",
            )
        } catch (e: Throwable) {
            EventLogger.logThreePairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.ERROR,
                "to", "gc_failed", "alias", EventLogger.computeHmac("alias", alias),
                "cause", e.javaClass.simpleName,
            )
        }
    }

    /**
     * Returns the client key alias of the first saved network whose SSID equals the quoted form
     * that addEnterpriseNetwork writes. It yields null when the saved list is unavailable, nothing
     * matches, the match has no enterprise config, or the alias is blank. Any exception is logged
     * and also gives null.
     */
    fun previousAliasForSsid(ssid: String): String? = runCatching {
        val wanted = "\"$ssid\""
        @Suppress("DEPRECATION")
        val existing = wifiManager.configuredNetworks ?: return null
        existing.firstOrNull { it.SSID == wanted }
            ?.enterpriseConfig
            ?.clientKeyPairAlias
            ?.takeIf { it.isNotBlank() }
    }.onFailure { e ->
        EventLogger.logWithTwoPairs(
            Tag.NET, EventCode.ENTWIFI_STATE, Level.WARN,
            "to", "prior_alias_unknown", "cause", e.javaClass.simpleName,
        )
    }.getOrNull()

    /**
     * Builds one line of the form DO=<bool> SDK=<int> pkg=<package> adminComp=<short component>.
     * The Device Owner flag is probed afresh on each call.
     */
    fun describeProvisioningState(): String = buildString {
        append("DO=").append(isDeviceOwner())
        append(" SDK=").append(Build.VERSION.SDK_INT)
        append(" pkg=").append(ctx.packageName)
        append(" adminComp=").append(adminComp.flattenToShortString())
    }

    /**
     * Leaves the CA unset when caChain is null or empty. Where supportsCertChain() is true,
     * setCaCertificates is found by reflection and given the whole chain. If no such method
     * exists, first throws and the catch falls back to the first certificate. Otherwise only
     * caChain[0] is set, so a three-certificate chain becomes one.
     */
    private fun applyCa(cfg: WifiEnterpriseConfig, caChain: List<X509Certificate>?) {
        if (caChain.isNullOrEmpty()) return
        runCatching {
            if (WifiCapability.supportsCertChain()) {
                // Takes the first public method with that name, without checking its parameter
                // types.
                val setter = WifiEnterpriseConfig::class.java.methods
                    .first { it.name == "setCaCertificates" }
                setter.invoke(cfg, caChain.toTypedArray())
            } else {
                @Suppress("DEPRECATION")
                cfg.setCaCertificate(caChain[0])
            }
        }.onFailure { e ->
            EventLogger.logWithTwoPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.WARN,
                "to", "ca_single_fallback", "cause", e.javaClass.simpleName,
            )
            // Runs on any failure above, including a reflective invoke error, so the config falls
            // back to the single first CA.
            @Suppress("DEPRECATION")
            cfg.setCaCertificate(caChain[0])
        }
    }

    /**
     * Picks the EAP identity from the leaf. The outer loop runs over kinds, so any dNSName wins
     * over every rfc822Name: SANs [(1, a@b), (2, host)] give host. Entries that are not a list,
     * lack an Int tag or a String value, or have a blank value are skipped. A throw while reading
     * SANs is logged and falls through to the subject.
     */
    private fun deriveIdentityFromLeaf(leaf: X509Certificate): String {
        // Prefer a dNSName SAN, then an rfc822Name SAN.
        try {
            val sans = leaf.subjectAlternativeNames
            if (sans != null) {
                for (kind in intArrayOf(2 /* dNSName */, 1 /* rfc822Name */)) {
                    for (pair in sans) {
                        @Suppress("UNCHECKED_CAST")
                        val list = pair as? List<Any?> ?: continue
                        val tag = list.getOrNull(0) as? Int ?: continue
                        val v = list.getOrNull(1) as? String ?: continue
                        if (v.isNotBlank() && tag == kind) return v
                    }
                }
            }
        } catch (e: Throwable) {
            EventLogger.logWithTwoPairs(
                Tag.NET, EventCode.ENTWIFI_STATE, Level.WARN,
                "to", "san_fallback", "cause", e.javaClass.simpleName,
            )
        }
        // Fall back to the leaf's CN, else the full subject DN.
        val cn = leaf.subjectX500Principal.name
            .split(",")
            .map { it.trim() }
            .firstOrNull { it.startsWith("CN=", ignoreCase = true) }
            ?.substringAfter("=")
        // The subject name is split on commas and the first CN= part is kept, so
        // CN=dev01,O=Example gives dev01. With no CN, or a blank one, the whole subject string is
        // returned.
        return cn?.takeIf { it.isNotBlank() } ?: leaf.subjectX500Principal.name
    }

    /**
     * Any throw from the probe is logged and treated as not Device Owner, so callers see false
     * instead of an exception.
     */
    private fun isDeviceOwner(): Boolean = runCatching {
        dpm.isDeviceOwnerApp(ctx.packageName)
    }.onFailure {
        EventLogger.logWithTwoPairs(
            Tag.NET, EventCode.ENTWIFI_STATE, Level.WARN,
            "to", "do_probe_failed", "cause", it.javaClass.simpleName,
        )
    }.getOrDefault(false)

    /**
     * aliasFor gives one fixed alias per SSID, so installing again for the same SSID reuses the
     * same alias.
     */
    companion object {
        const val TAG = "EnterpriseWifiHelper"

        // For example, ssid "Office" gives "melrizo-eaptls-Office". The SSID is used unescaped.
        fun aliasFor(ssid: String): String = "melrizo-eaptls-$ssid"
    }
}
