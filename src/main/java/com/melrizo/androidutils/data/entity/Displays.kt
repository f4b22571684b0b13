package com.melrizo.androidutils.data.entity

/**
 * Display width, height and refresh rate, all as whole-number Ints.
 */
data class Displays(
    val width: Int,
    val height: Int,
    val refreshRate: Int
)
