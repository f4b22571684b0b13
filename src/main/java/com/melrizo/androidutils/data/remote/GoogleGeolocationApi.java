package com.melrizo.androidutils.data.remote;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import com.melrizo.androidutils.data.entity.GoogleGeolocation;
import com.melrizo.androidutils.data.entity.WifiScanData;

import retrofit2.http.Query;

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
    @POST("geolocation/v1/geolocate")
    Single<GoogleGeolocation> geolocate(@Header("X-Android-Package") String apk,
                                      @Header("X-Android-Cert") String sha1,
                                      @Query("key") String key,
                                      @Body WifiScanData wifiScanData);
}
