/*
 * Pairs a region name with a Long revision number for placement.
 */
package com.melrizo.androidutils.data.entity

data class PlacementCommand(val region: String, val rev: Long)
