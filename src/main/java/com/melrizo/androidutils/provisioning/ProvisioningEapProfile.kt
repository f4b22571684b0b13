/*
 * Immutable holder for one EAP credential set; every field is a nullable String defaulting to
 * null, so callers may set any subset by name.
 */
package com.melrizo.androidutils.provisioning

data class ProvisioningEapProfile(
    val id: String? = null,
    val name: String? = null,
    val authentication: String? = null,
    val certificateFormat: String? = null,
    val identity: String? = null,
    val peapPassword: String? = null,
    val certificateInfo: String? = null,
    val privateKeyInfo: String? = null,
    val keyPassphrase: String? = null,
    val caCertificateInfo: String? = null,
    val domainSuffixMatch: String? = null,
)
