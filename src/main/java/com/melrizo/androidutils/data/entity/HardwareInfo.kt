/*
 * Carries the device serial number as the hardware part of DeviceInfoData.
 */
package com.melrizo.androidutils.data.entity

data class HardwareInfo(
    val serialNumber: String
)
