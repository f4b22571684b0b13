package com.melrizo.androidutils.data.entity;

/**
 * Data retrieved from Google Geolocation API.
 */
public class GoogleGeolocation {
    /**
     * The fields are boxed, so location, lat, lng and accuracy may each be null.
     */
    public LatLong location;
    public Double accuracy;

    public static class LatLong {
        public Double lat;
        public Double lng;
    }
}
