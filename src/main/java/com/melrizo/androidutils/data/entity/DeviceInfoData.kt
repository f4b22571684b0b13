package com.melrizo.androidutils.data.entity

import jsonmapping.FieldName

/**
 * Thermal, uptime and battery default to null, so callers may omit them.
 */
data class DeviceInfoData(
    val memoryInfo: MemoryInfo,
    val displays: Displays,
    val hardwareInfo: HardwareInfo,
    val networkInfo: NetworkInfo,
    @field:FieldName("timezone_string")
    val timezone: String,
    @field:FieldName("wifi_access_points")
    val wifiAccessPoints: List<WifiAccessPoints>,
    val thermalInfo: ThermalInfo? = null,
    val uptimeSeconds: Long? = null,
    val batteryInfo: BatteryInfo? = null
)
