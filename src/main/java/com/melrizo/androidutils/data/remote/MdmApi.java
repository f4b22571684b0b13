/*
 * Retrofit declarations for the MDM endpoints. Each endpoint takes the signed AccessKeyId,
 * Signature and Expires query values and emits the untyped response as a Map<String, Object> in a
 * Single.
 */
package com.melrizo.androidutils.data.remote;

import java.util.Map;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * HTTP requests to the MDM API.
 */

public interface MdmApi {
    /**
     * RemoteApiClient.fetchDeviceInfo calls this after signing a map that holds the name
     * /api/device-info and the same uuid that goes in the path.
     */
    @GET("device-info/{uuid}")
    Single<Map<String, Object>> getDeviceInfo(
            @Path("uuid") final String uuid,
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires);

    /**
     * SecureLinkFunction mode 0 calls this with the params map it was constructed with as the
     * body.
     */
    @POST("securelink/status")
    Single<Map<String, Object>> getSecureLinkStatus(
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final Map<String, String> params);

    /**
     * Any non-zero SecureLinkFunction mode calls this with its stored params map as the body.
     */
    @POST("securelink/deprovision")
    Single<Map<String, Object>> deprovisionSecureLink(
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final Map<String, String> params);

    /**
     * Same signed-query shape as the status and deprovision calls: a string map body and an
     * untyped map response.
     */
    @POST("securelink/provision")
    Single<Map<String, Object>> provisionSecureLink(
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final Map<String, String> params);
}
