/*
 * Turns a detected location into a timezone API request, passing the stored uuid with its latitude
 * and longitude.
 */
package com.melrizo.androidutils.service

import geo.LatLong

class AutoDetectTimezoneLatLong(private val service: TimezoneService, private val uuid: String) : (LatLong) -> Any {
    override fun invoke(latLong: LatLong): Any {
        return service.repository.api.getTimezone(uuid, latLong.lat, latLong.lng)
    }
}
