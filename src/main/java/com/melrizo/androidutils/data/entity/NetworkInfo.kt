package com.melrizo.androidutils.data.entity

/**
 * The Wi-Fi MAC may be null; the eth0 MAC is "" when there is none.
 */
data class NetworkInfo(
    val macAddress: String?,
    val eth0MacAddress: String
)
