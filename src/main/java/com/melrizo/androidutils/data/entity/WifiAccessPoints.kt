package com.melrizo.androidutils.data.entity

import I2.b_2

/**
 * Three fields map to b_2 names; hidden keeps its own name.
 */
data class WifiAccessPoints(
    @b_2("wifi_ssid") val ssid: String,
    @b_2("wifi_security_type") val type: String,
    val hidden: Boolean,
    @b_2("wifi_password") val password: String? = null,
)
