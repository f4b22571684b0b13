/*
 * Groups VPN addresses and keys; the last three fields default to null, and Serializable allows
 * Java serialization.
 */
package com.melrizo.androidutils.data.entity

import java.io.Serializable

data class VpnConfig(
    val vpnIp: String,
    val endpoint: String,
    val serverPubKey: String,
    val privateKey: String,
    val publicKey: String,
    val env: String? = null,
    val relayUrl: String? = null,
    val region: String? = null,
) : Serializable
