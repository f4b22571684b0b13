/*
 * Callable that produces signed credentials from a request-description map, for use with
 * Single.fromCallable in RemoteApiClient. The mode picks which signer in the owning client does
 * the work.
 */
package com.melrizo.androidutils.data.remote;

import java.util.HashMap;
import java.util.concurrent.Callable;

public final class SignedRequestCallable implements Callable {
    public final int mode;

    public final RemoteApiClient owner;
    public final HashMap params;

    public SignedRequestCallable(RemoteApiClient owner, HashMap params, int mode) {
        this.mode = mode;

        this.owner = owner;
        this.params = params;
    }

    @Override
    public final Object call() {
        // Mode 0 signs through the API that socketSignatureProvider.selectApi chooses on each
        // call; any other mode uses the client's SigningInterceptor, built from the app key id and
        // secret.
        switch (this.mode) {
            case 0:
                return this.owner.socketSignatureProvider.selectApi().sign(this.params);
            default:
                return this.owner.signingInterceptor.sign(this.params);
        }
    }
}
