package com.melrizo.androidutils.data.entity

/**
 * Wraps one CPU temperature reading; no unit or range is enforced here.
 */
data class ThermalInfo(val cpuTemp: Double)
