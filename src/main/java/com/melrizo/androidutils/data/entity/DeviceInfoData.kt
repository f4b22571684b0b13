/*
 * Bundles memory, display, hardware, network, time zone and firmware details into one record.
 */
package com.melrizo.androidutils.data.entity

import com.google.gson.annotations.SerializedName

data class DeviceInfoData(
    val memory: MemoryInfo,
    val displays: Displays,
    val hardware: HardwareInfo,
    val network: NetworkInfo,
    @field:SerializedName("timezone_string")
    val timeZone: String,
    val firmwareVersion: String,
    val thermal: ThermalInfo? = null,
    val uptime: Long? = null,
    val battery: BatteryInfo? = null
)
