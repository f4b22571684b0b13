/*
 * Decrypted autoconfig content read by Gson; any list is null when absent.
 */
package com.melrizo.androidutils.provisioning

import java.util.ArrayList

data class AutoConfigPayload(
    val wifis: ArrayList<ProvisioningWifi>? = null,
    val ethernets: ArrayList<ProvisioningEthernet>? = null,
    val eapProfiles: ArrayList<ProvisioningEapProfile>? = null,
)
