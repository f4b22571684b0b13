package app.mdm2;

import com.melrizo.androidutils.data.remote.SigningInterceptor;

import comms.AppApiKey;

/** Signs the MDM API's calls (device info) with the app key pair. */
public final class MdmApiClients {
    public final AppApiKey appApiKey;

    public MdmApiClients(AppApiKey appApiKey) {
        this.appApiKey = appApiKey;
    }

    public SigningInterceptor selectApi() {
        return new SigningInterceptor(appApiKey.apiKeyId, appApiKey.apiSecretKey);
    }
}
