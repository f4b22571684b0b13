package com.melrizo.androidutils.data.entity

/**
 * Both MAC address fields are required, non-null Strings.
 */
data class NetworkInfo(
    val wifiMacAddress: String,
    val ethernetMacAddress: String
)
