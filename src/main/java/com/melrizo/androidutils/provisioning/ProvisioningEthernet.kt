/*
 * Nullable wired-network settings; eapProfileId is a plain string that nothing in this class
 * resolves.
 */
package com.melrizo.androidutils.provisioning

data class ProvisioningEthernet(
    val name: String? = null,
    val security: String? = null,
    val eapProfileId: String? = null,
)
