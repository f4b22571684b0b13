package com.melrizo.androidutils.data.remote;

import app.mdm2.MdmApiClients;
import app.rx.FunctionAdapter;
import app.work.ActionHandler;
import comms.AppApiKey;

import java.util.HashMap;

/**
 * Client for the location, MDM and geolocation APIs. Its interceptor signs with the app's apiKeyId
 * and apiSecretKey pair.
 */
public final class RemoteApiClient {
    public final LocationApi restApi;
    public final MdmApi mdmApi;

    public final GoogleGeolocationApi googleApi;


    public final MdmApiClients socketSignatureProvider;
    public final SigningInterceptor signingInterceptor;
    public final String appKey;



    public RemoteApiClient
            (H2.e_2 gson, AppApiKey appApiKey, LocationApi restApiService, MdmApi mdmApiService,
             GoogleGeolocationApi googleApiService, MdmApiClients socketSignatureProvider) {
        p4.e_2.f(gson, "gson");
        p4.e_2.f(appApiKey, "appApiKey");
        p4.e_2.f(restApiService, "restApiService");
        p4.e_2.f(mdmApiService, "mdmApiService");
        p4.e_2.f(googleApiService, "googleApiService");
        p4.e_2.f(socketSignatureProvider, "socketSignatureProvider");

        this.signingInterceptor = new SigningInterceptor(appApiKey.apiKeyId, appApiKey.apiSecretKey);
        this.restApi = restApiService;
        this.mdmApi = mdmApiService;
        this.googleApi = googleApiService;
        this.socketSignatureProvider = socketSignatureProvider;

        this.appKey = appApiKey.appKey;
    }

    /**
     * Signing happens first, through mode 0 of SignedRequestCallable. Its result is then passed to
     * an ActionHandler bound to this client and uuid.
     */
    public final io.reactivex.internal.operators.single.c fetchDeviceInfo(final String uuid) {
        p4.e_2.f(uuid, "uuid");


        HashMap<String, Object> multiPartData = new HashMap<String, Object>();
        // Name and UUID are the entries that get signed, so changing either changes the signature.
        multiPartData.put("Name", "/api/device-info");
        multiPartData.put("UUID", uuid);
        SignedRequestCallable callable = new SignedRequestCallable(this, multiPartData, 0);
        B3.d_2 require = new B3.d_2(3, callable);
        ActionHandler actionHandler = new ActionHandler(18, this, uuid);
        FunctionAdapter adapter = new FunctionAdapter(23, actionHandler);
        return new io.reactivex.internal.operators.single.c(require, adapter, 0);
    }
}
