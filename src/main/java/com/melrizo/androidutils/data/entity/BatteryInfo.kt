/*
 * Holds the battery level as a single Int, nested in DeviceInfoData.
 */
package com.melrizo.androidutils.data.entity

data class BatteryInfo(
    val level: Int
)
