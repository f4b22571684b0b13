/*
 * Retrofit declarations for the remote-control endpoints. The credentials come from
 * RemoteControlRepository's signing step, and callers such as RegisterUnregisterFunction and
 * RemoteControlFunction spread an ApiSecure across the three query parameters.
 */
package com.melrizo.androidutils.data.remote;

import io.reactivex.Single;
import retrofit2.http.Body;
import io.reactivex.Completable;
import retrofit2.http.POST;
import com.melrizo.androidutils.data.entity.Audit;
import com.melrizo.androidutils.data.entity.ConnectionEnd;
import com.melrizo.androidutils.data.entity.DeviceUUID;
import com.melrizo.androidutils.data.entity.UpdateDevice;
import com.melrizo.androidutils.data.entity.VNCData;

import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * HTTP requests to the remote-control API.
 */

public interface RemoteControlApi {
    /**
     * Every remote-control endpoint takes the signed AccessKeyId, Signature and Expires as query
     * parameters. Audit, unregister, heartbeat and connection-ended return Completable rather than a
     * VNCData result.
     */
    @POST("api/remote-control/audit")
    Completable sendAudit(
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final Audit body);

    /**
     * RegisterUnregisterFunction calls this in any non-zero mode, sending the captured DeviceUUID
     * as the body and receiving VNCData.
     */
    @POST("api/remote-control/register")
    Single<VNCData> registerDevice(
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final DeviceUUID body);

    /**
     * RegisterUnregisterFunction mode 0 calls this with the same DeviceUUID body type as register;
     * completion carries no payload.
     */
    @POST("api/remote-control/unregister")
    Completable unregisterDevice(
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final DeviceUUID body);

    /**
     * RemoteControlRepository.updateDevice signs a map holding this uuid and the UpdateDevice
     * payload, then sends the same uuid in the path and the same object as the body.
     */
    @POST("api/remote-control/update/{uuid}")
    Single<VNCData> updateDevice(
            @Path("uuid") final String uuid,
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final UpdateDevice body);

    /**
     * The only endpoint here without a body: the device is identified solely by the uuid path
     * segment.
     */
    @POST("api/remote-control/updateHeartBeat/{uuid}")
    Completable updateHeartBeat(
            @Path("uuid") final String uuid,
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires);

    /**
     * Reports the end of a connection, with the details carried in the ConnectionEnd body.
     */
    @POST("api/remote-control/connection-ended")
    Completable reportConnectionEnded(
            @Query("AccessKeyId") final String accessKeyId,
            @Query("Signature") final String signature,
            @Query("Expires") final long expires,
            @Body final ConnectionEnd body);
}
