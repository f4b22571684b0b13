/*
 * Describes one firmware build per hardware family; every field has a default, so isValid screens
 * incomplete entries.
 */
package com.melrizo.androidutils.data.systemota

import androidx.annotation.Keep

@Keep
data class FirmwareBuild(
    val hwFamily: String = "",
    val version: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0L,
    val url: String = "",
    val payloadOffset: Long = 0L,
    val payloadSize: Long = 0L,
    val payloadHeaders: List<String> = emptyList(),
) {
    /**
     * A default-constructed build fails; sizeBytes, payloadOffset and payloadHeaders are not
     * checked.
     */
    fun isValid(): Boolean =
        hwFamily.isNotEmpty() &&
            version.isNotEmpty() &&
            sha256.isNotEmpty() &&
            url.isNotEmpty() &&
            payloadSize > 0L
}
