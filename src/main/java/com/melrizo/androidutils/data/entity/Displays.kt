package com.melrizo.androidutils.data.entity

/**
 * Display resolution and refresh rate, all as whole-number Ints.
 */
data class Displays(
    val resolutionX: Int,
    val resolutionY: Int,
    val refreshRate: Int
)
