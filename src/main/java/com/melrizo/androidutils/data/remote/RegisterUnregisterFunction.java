/*
 * Adapts an ApiSecure emitted by a signing Single into a remote-control call, so it can be used
 * where a Kotlin Function1 is expected, such as a flatMap step. The fields capture the repository
 * and the DeviceUUID body at construction, and invoke supplies only the credentials.
 */
package com.melrizo.androidutils.data.remote;

import kotlin.jvm.internal.Intrinsics;

import com.melrizo.androidutils.data.entity.DeviceUUID;

public final class RegisterUnregisterFunction implements kotlin.jvm.functions.Function1 {
    public final int mode;

    public final RemoteControlRepository repository;
    public final DeviceUUID deviceUuid;

    public RegisterUnregisterFunction(RemoteControlRepository repository, DeviceUUID deviceUuid, int mode) {
        this.mode = mode;

        this.repository = repository;
        this.deviceUuid = deviceUuid;
    }

    @Override
    public final Object invoke(Object input) {
        ApiSecure apiSecure = (ApiSecure) input;

        // Mode 0 unregisters and returns a Completable, and any other mode registers and returns a
        // Single<VNCData>. The cast above happens before the null check, so a wrong input type
        // fails with ClassCastException, while null reaches the check and fails there.
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(apiSecure, "apiSecure");
                return repository.remoteRestApi.unregisterDevice
                        (apiSecure.accessKeyId, apiSecure.signature, apiSecure.expires, deviceUuid);
            default:
                Intrinsics.checkNotNullParameter(apiSecure, "apiSecure");
                return repository.remoteRestApi.registerDevice
                        (apiSecure.accessKeyId, apiSecure.signature, apiSecure.expires, deviceUuid);
        }
    }
}
