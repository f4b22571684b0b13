package com.melrizo.androidutils.helper

import java.util.Locale

/** Status of the enterprise Wi-Fi profile as reported to the server. */
enum class EnterpriseWifiStatus {
    OK,
    BAD_CREDENTIALS,
    RADIUS_REJECTED,
    CERT_UNUSABLE,
    DEVICE_NOT_PROVISIONED,
    NO_RESPONSE,
    UNKNOWN;

    /** Snake case, e.g. "bad_credentials", the form RotationManager's failure codes use. */
    fun toWireString(): String = name.lowercase(Locale.ROOT)
}
