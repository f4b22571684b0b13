package com.melrizo.androidutils.data.remote;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Single;

import com.melrizo.androidutils.data.entity.UpdateDevice;

import comms.AppApiKey;

import java.util.HashMap;

/**
 * The repository for the remote-control API.
 */

public final class RemoteControlRepository {
    public final RemoteControlApi remoteRestApi;
    /**
     * Signs with the remote-control key pair, which differs from the key pair used by
     * RemoteApiClient.
     */
    public final SigningInterceptor signingInterceptor;

    public RemoteControlRepository
            (com.google.gson.Gson gson, AppApiKey appApiKey, RemoteControlApi remoteRestApiService) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(appApiKey, "appApiKey");
        Intrinsics.checkNotNullParameter(remoteRestApiService, "remoteRestApiService");

        signingInterceptor = new SigningInterceptor(appApiKey.remoteControlKeyId, appApiKey.remoteControlSecretKey);
        remoteRestApi = remoteRestApiService;
    }

    /**
     * Builds a deferred signing step for the body map. Callers put UUID and payload keys in it, as
     * updateDevice does.
     */
    public final Single<ApiSecure> createRemoteRequest(HashMap body) {
        return Single.fromCallable(() -> signingInterceptor.createRequest(body));
    }

    /**
     * Sends the access password of this device to the server.
     *
     * @param password The new access password.
     */
    public final Single<com.melrizo.androidutils.data.entity.VNCData> updateDevice
            (final String uuid, String password) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");

        final UpdateDevice reqBody = new UpdateDevice();
        reqBody.accessPassword = password;

        final HashMap requestData = new HashMap<>();
        requestData.put("UUID", uuid);
        requestData.put("payload", reqBody);

        // The request is signed first, then the update is sent with the resulting credentials
        // and the same reqBody.
        return createRemoteRequest(requestData).flatMap(secure -> remoteRestApi.updateDevice(uuid, secure.accessKeyId, secure.signature, secure.expires, reqBody));
    }

    public final Single<ApiSecure> createRequest(HashMap body) {
        return createRemoteRequest(body);
    }
}
