package com.melrizo.androidutils.data.entity;

/**
 * Location data of the device.
 */
public class LocationData {
    // Time zone id
    public String timezoneId;

    // Address
    public String address;

    // Country
    public String country;

    // State
    public String state;

    // City
    public String city;

    // GPS latitude
    public String latitude;

    // GPS longitude
    public String longitude;

    // GPS accuracy
    public String accuracy;

    // The time data is updated last time.
    public String lastUpdated;

    /**
     * Every value is a string, coordinates included. A null field prints as 'null' inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "LocationData{" +
                "timezoneId='" + timezoneId + '\'' +
                ", address='" + address + '\'' +
                ", country='" + country + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", accuracy='" + accuracy + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                '}';
    }
}
