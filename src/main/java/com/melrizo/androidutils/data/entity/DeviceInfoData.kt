package com.melrizo.androidutils.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Thermal, uptime and battery default to null, so callers may omit them.
 */
data class DeviceInfoData(
    val memoryInfo: MemoryInfo,
    val displays: Displays,
    val hardwareInfo: HardwareInfo,
    val networkInfo: NetworkInfo,
    @field:SerializedName("timezone_string")
    val timezone: String,
    @field:SerializedName("wifi_access_points")
    val wifiAccessPoints: List<WifiAccessPoints>,
    val thermalInfo: ThermalInfo? = null,
    val uptimeSeconds: Long? = null,
    val batteryInfo: BatteryInfo? = null
)
