/*
 * Retrofit declaration of one signed POST that reports a device's geolocation result and emits the
 * server's LocationData as an RxJava Single.
 */
package com.melrizo.androidutils.data.remote;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.melrizo.androidutils.data.entity.GoogleGeolocation;
import com.melrizo.androidutils.data.entity.LocationData;

import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * HTTP request that updates the device geolocation.
 */

public interface LocationApi {
    /**
     * The uuid fills the path segment, and the ApiSecure values go in as query parameters.
     * RemoteControlFunction mode 1 calls this with the GoogleGeolocation result as the body.
     */
    @POST("updateGeolocation/{uuid}")
    Single<LocationData> updateGeolocation(@Path("uuid") final String uuid,
                                       @Query("AccessKeyId") final String accessKeyId,
                                       @Query("Signature") final String signature,
                                       @Query("Expires") final long expires,
                                       @Body final GoogleGeolocation body);

}
