/*
 * Holds a list of access points, each a MAC address and a boxed, nullable signal strength.
 */
package com.melrizo.androidutils.data.entity;

import java.util.ArrayList;

/**
 * WiFi scan data.
 */
public class WifiScanData {
    public static class WifiAccessPoint {
        public String macAddress;

        public Integer signalStrength;
    }

    public ArrayList<WifiAccessPoint> wifiAccessPoints;
}
