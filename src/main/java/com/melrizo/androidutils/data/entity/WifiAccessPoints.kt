package com.melrizo.androidutils.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Three fields map to snake_case names; hidden keeps its own name.
 */
data class WifiAccessPoints(
    @SerializedName("wifi_ssid") val ssid: String,
    @SerializedName("wifi_security_type") val type: String,
    val hidden: Boolean,
    @SerializedName("wifi_password") val password: String? = null,
)
