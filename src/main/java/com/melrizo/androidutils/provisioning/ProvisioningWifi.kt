/*
 * Nullable Wi-Fi settings defaulting to null; hidden is Boolean? so an unset value stays distinct
 * from false.
 */
package com.melrizo.androidutils.provisioning

data class ProvisioningWifi(
    val ssid: String? = null,
    val security: String? = null,
    val psk: String? = null,
    val hidden: Boolean? = null,
    val name: String? = null,
    val eapProfileId: String? = null,
)
