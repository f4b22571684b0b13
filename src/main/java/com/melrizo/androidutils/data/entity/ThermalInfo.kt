package com.melrizo.androidutils.data.entity

/**
 * Wraps one device temperature reading in degrees Celsius.
 */
data class ThermalInfo(val currentTemperatureCelsius: Int)
