/*
 * Holds a time zone id and its last-updated text as public mutable fields, with a readable
 * toString.
 */
package com.melrizo.androidutils.data.entity;

public class Timezone {
    public String timeZoneId;
    public String lastUpdated;

    @Override
    public String toString() {
        // A null field prints as the text null inside its quotes.
        return "Timezone{" +
                "timeZoneId='" + timeZoneId + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                '}';
    }
}
