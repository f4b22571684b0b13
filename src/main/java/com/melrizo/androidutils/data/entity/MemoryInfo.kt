/*
 * Holds total and free RAM and storage, all kept as Strings.
 */
package com.melrizo.androidutils.data.entity

data class MemoryInfo(
    val ramTotal: String,
    val ramFree: String,
    val storage: String,
    val freeStorage: String
)
