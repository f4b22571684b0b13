package com.melrizo.androidutils.data.remote;

import com.melrizo.androidutils.data.entity.UpdateDevice;

import app.rx.FunctionAdapter;
import app.scheduling.WorkerCallable;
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
            (H2.e_2 gson, AppApiKey appApiKey, RemoteControlApi remoteRestApiService) {
        p4.e_2.f(gson, "gson");
        p4.e_2.f(appApiKey, "appApiKey");
        p4.e_2.f(remoteRestApiService, "remoteRestApiService");

        signingInterceptor = new SigningInterceptor(appApiKey.remoteControlKeyId, appApiKey.remoteControlSecretKey);
        remoteRestApi = remoteRestApiService;
    }

    /**
     * Builds a deferred signing step for the body map. Callers put UUID and payload keys in it, as
     * updateDevice does.
     */
    public final B3.d_2 createRemoteRequest(HashMap body) {
        WorkerCallable callable = new WorkerCallable
                (3, this, body);

        return new B3.d_2(3, callable);
    }

    /**
     * Sends the access password of this device to the server.
     *
     * @param password The new access password.
     */
    public final io.reactivex.internal.operators.single.c updateDevice
            (final String uuid, String password) {
        p4.e_2.f(uuid, "uuid");

        final UpdateDevice reqBody = new UpdateDevice();
        reqBody.accessPassword = password;

        final HashMap requestData = new HashMap<>();
        requestData.put("UUID", uuid);
        requestData.put("payload", reqBody);

        // The request is signed first. Mode 0 of RemoteControlFunction then sends the update with
        // the resulting credentials and the same reqBody.
        B3.d_2 request = createRemoteRequest(requestData);
        RemoteControlFunction function = new RemoteControlFunction
                (this, uuid, reqBody, 0);
        FunctionAdapter adapter = new FunctionAdapter(15, function);
        return new io.reactivex.internal.operators.single.c(request, adapter, 0);
    }
}
