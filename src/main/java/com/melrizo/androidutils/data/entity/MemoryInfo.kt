package com.melrizo.androidutils.data.entity

/**
 * RAM and storage sizes are kept as Strings, not numbers.
 */
data class MemoryInfo(
    val totalRam: String,
    val freeRam: String,
    val totalInternalStorage: String,
    val freeStorage: String
)
