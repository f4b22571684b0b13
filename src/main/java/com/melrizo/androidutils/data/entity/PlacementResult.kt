/*
 * Reports a placement outcome, optional region and VPN IP, and handshake flag.
 */
package com.melrizo.androidutils.data.entity

data class PlacementResult(
    val outcome: String,
    val region: String?,
    val vpnIp: String?,
    val handshake: Boolean
)
