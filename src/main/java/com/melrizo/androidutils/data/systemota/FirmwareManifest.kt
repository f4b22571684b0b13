/*
 * Lists firmware builds with a version and optional expiry.
 */
package com.melrizo.androidutils.data.systemota

import androidx.annotation.Keep

@Keep
data class FirmwareManifest(
    val manifestVersion: Long = 0L,
    val expiry: String? = null,
    val builds: List<FirmwareBuild> = emptyList(),
) {
    /**
     * First exact match wins; null if none.
     */
    fun buildFor(hwFamily: String): FirmwareBuild? = builds.find { it.hwFamily == hwFamily }
}
