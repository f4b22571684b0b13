/*
 * Bundles the location, MDM and geolocation Retrofit services with two signers: an MdmApiClients
 * instance and a SigningInterceptor built from the app key pair. fetchDeviceInfo signs a request
 * description through SignedRequestCallable and then feeds the resulting credentials into the MDM
 * call. Because signing runs inside Single.fromCallable, it happens on subscription, not when the
 * method is called.
 */
package com.melrizo.androidutils.data.remote;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Single;

import app.mdm2.MdmApiClients;
import comms.AppApiKey;

import java.util.HashMap;

public final class RemoteApiClient {
    public final LocationApi restApi;
    public final MdmApi mdmApi;

    public final GoogleGeolocationApi googleApi;


    public final MdmApiClients socketSignatureProvider;
    public final SigningInterceptor signingInterceptor;
    public final String appKey;



    public RemoteApiClient
            (com.google.gson.Gson gson, AppApiKey appApiKey, LocationApi restApiService, MdmApi mdmApiService,
             GoogleGeolocationApi googleApiService, MdmApiClients socketSignatureProvider) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(appApiKey, "appApiKey");
        Intrinsics.checkNotNullParameter(restApiService, "restApiService");
        Intrinsics.checkNotNullParameter(mdmApiService, "mdmApiService");
        Intrinsics.checkNotNullParameter(googleApiService, "googleApiService");
        Intrinsics.checkNotNullParameter(socketSignatureProvider, "socketSignatureProvider");

        // The signer is created here from the key id and secret, so every client built by
        // RemoteApiProvider gets its own SigningInterceptor.
        this.signingInterceptor = new SigningInterceptor(appApiKey.apiKeyId, appApiKey.apiSecretKey);
        this.restApi = restApiService;
        this.mdmApi = mdmApiService;
        this.googleApi = googleApiService;
        this.socketSignatureProvider = socketSignatureProvider;

        this.appKey = appApiKey.appKey;
    }

    /**
     * Signing happens first, through mode 0 of SignedRequestCallable. Its result is then passed to
     * mdmApi.getDeviceInfo with this uuid.
     */
    public final Single<java.util.Map<String, Object>> fetchDeviceInfo(final String uuid) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");


        // The map describes the request to be signed: Name carries the API path and UUID the
        // device, matching the uuid later placed in the getDeviceInfo path.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Name", "/api/device-info");
        params.put("UUID", uuid);
        SignedRequestCallable callable = new SignedRequestCallable(this, params, 0);
        // fromCallable runs the signing on each subscription, and an exception thrown while
        // signing becomes the Single's error, so flatMap never issues the HTTP call in that case.
        Single<ApiSecure> signing = Single.fromCallable(callable);
        return signing.flatMap(secure -> mdmApi.getDeviceInfo(uuid, secure.accessKeyId, secure.signature, secure.expires));
    }
}
