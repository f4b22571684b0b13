package com.melrizo.androidutils.data.remote;

import com.melrizo.androidutils.data.entity.GoogleGeolocation;
import com.melrizo.androidutils.data.entity.WifiScanData;

import m5.t_2;

/**
 * The two headers carry the caller's package name and the SHA-1 of its signing certificate, sent
 * alongside the key query parameter.
 */
public interface GoogleGeolocationApi {
    /**
     * Requests the device location by sending scanned Wi-Fi data.
     *
     * @param key          API key.
     * @param wifiScanData Wi-Fi scan data.
     */
    @m5.o_2("geolocation/v1/geolocate")
    q3.l_2<GoogleGeolocation> geolocate(@m5.i_2("X-Android-Package") String apk,
                                      @m5.i_2("X-Android-Cert") String sha1,
                                      @t_2("key") String key,
                                      @m5.a_2 WifiScanData wifiScanData);
}
