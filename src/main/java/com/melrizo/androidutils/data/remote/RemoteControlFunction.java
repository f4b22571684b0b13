/*
 * Single Function1 implementation whose behaviour depends on an integer mode; owner, arg and
 * payload are untyped and are cast inside invoke. Modes 0 and 1 turn an ApiSecure into a signed
 * update call, mode 2 hands an error to the rotation watchdog, modes 3 and 4 start uploads, and
 * mode 6 and the default report a secure-link tunnel failure. Any mode not listed, such as 5,
 * falls into the default branch. Because every field is Object, a mismatched owner or payload only
 * fails with ClassCastException when invoke runs, not at construction.
 */
package com.melrizo.androidutils.data.remote;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Single;

import com.melrizo.androidutils.data.entity.GoogleGeolocation;
import com.melrizo.androidutils.data.entity.UpdateDevice;
import com.melrizo.androidutils.data.entity.VpnConfig;
import com.melrizo.androidutils.provisioning.rotation.RotationManager;
import com.melrizo.androidutils.provisioning.rotation.RotationSnapshot;

import app.connectivity.AppContextHolder;
import app.connectivity.CallbackAdapter;
import app.connectivity.CallbackAdapter2;
import app.connectivity.ProvisionCallback;
import app.connectivity.SecureLinkController;
import app.core.FallbackHandler;
import app.work.ActionHandler;
import upload.UploadListener;
import upload.UploadService;

public final class RemoteControlFunction implements kotlin.jvm.functions.Function1 {
    public final int mode;

    public final Object owner;
    public final Object payload;
    public final Object arg;

    /**
     * The caller must pair each mode with the owner, arg and payload types that branch casts to;
     * nothing is checked here.
     */
    public RemoteControlFunction(Object owner, Object arg, Object payload, int mode) {
        this.mode = mode;

        this.owner = owner;
        this.arg = arg;
        this.payload = payload;
    }

    /**
     * Dedicated constructor for the rotation watchdog path, fixing mode 2 and typing its three
     * values.
     */
    public RemoteControlFunction(String arg, RotationManager rotationManager, RotationSnapshot.Transition transition) {
        this.mode = 2;

        this.arg = arg;
        this.owner = rotationManager;
        this.payload = transition;
    }

    @Override
    public final Object invoke(Object p0) {
        String str;
        switch (mode) {
            case 0: {
                ApiSecure apiSecure = (ApiSecure) p0;
                Intrinsics.checkNotNullParameter(apiSecure, "apiSecure");
                RemoteControlRepository repository = (RemoteControlRepository) owner;
                RemoteControlApi remoteRestApi = repository.remoteRestApi;
                // Mode 0 expects a RemoteControlRepository owner, the device uuid as arg and an
                // UpdateDevice payload, and returns the Single<VNCData> from updateDevice.
                return remoteRestApi.updateDevice((String) arg, apiSecure.accessKeyId,
                        apiSecure.signature, apiSecure.expires, (UpdateDevice) payload);
            }
            case 1: {
                ApiSecure apiSecure2 = (ApiSecure) p0;
                Intrinsics.checkNotNullParameter(apiSecure2, "apiSecure");
                RemoteApiClient missionControl = (RemoteApiClient) owner;
                LocationApi restApi = missionControl.restApi;
                // Mode 1 expects a RemoteApiClient owner and a GoogleGeolocation payload, and
                // sends the location through the client's LocationApi.
                return restApi.updateGeolocation((String) arg, apiSecure2.accessKeyId,
                        apiSecure2.signature, apiSecure2.expires, (GoogleGeolocation) payload);
            }
            case 2: {
                RotationSnapshot.Transition t = (RotationSnapshot.Transition) payload;
                Throwable error = (Throwable) p0;
                // Here the input is the error, not credentials, and the result of the static
                // watchdog handler is returned as is.
                return RotationManager.handleWatchdogError((String) arg,
                        (RotationManager) owner, t, error);
            }
            case 3: {
                final String path = (String) p0;
                Intrinsics.checkNotNullParameter(path, "filePath");
                AppContextHolder acp = (AppContextHolder) owner;
                String pendingUuid = acp.pendingUuid;
                // A null pending uuid becomes an empty prefix; for example, with a null uuid and a
                // clock value of 42 the name is "_42_screenshot.png". The millisecond time makes
                // repeated uploads differ.
                String uploadFileName = (pendingUuid == null ? "" : pendingUuid) +
                        "_" + System.currentTimeMillis() + "_screenshot.png";
                UploadService uploadService = acp.uploadService;
                UploadListener provisioning = (UploadListener) arg;
                Single request = uploadService.upload(uploadFileName, path, provisioning);
                final ProvisionCallback provisionCallback = new ProvisionCallback
                        (provisioning, (ActionHandler) payload, acp, uploadFileName, path);
                // The ProvisionCallback receives the listener, handler, holder, file name and
                // path, and runs through doOnSuccess only after the upload Single succeeds.
                CallbackAdapter callbackAdapter = new CallbackAdapter(29, provisionCallback);
                Single uploaded =
                        request.doOnSuccess(callbackAdapter);
                FallbackHandler fallbackHandler = new FallbackHandler(16);
                CallbackAdapter2 errorAdapter = new CallbackAdapter2(fallbackHandler, 0);
                // The returned object combines the success-hooked upload with the error adapter
                // built from the FallbackHandler.
                return new C3.a_2(uploaded, errorAdapter, 1);
            }
            case 4: {
                UploadListener next = (UploadListener) p0;
                Intrinsics.checkNotNullParameter(next, "next");
                UploadService uploadService = ((AppContextHolder) this.owner).uploadService;
                // Mode 4 uses arg as the upload file name and payload as the file path; a null
                // path fails at the check below, before any upload starts.
                String filePath = (String) payload;
                Intrinsics.checkNotNull(filePath);
                return uploadService.upload((String) this.arg, filePath, next);
            }
            case 6: {
                final Throwable error = (Throwable) p0;
                Intrinsics.checkNotNull(error);
                SecureLinkController secureLinkController = (SecureLinkController) owner;
                str = (String) arg;
                // Mode 6 takes the public key directly from payload as a String; the Unit result
                // means the caller uses this branch only for its side effect.
                secureLinkController.onTunnelStartFailed(str, (String) payload, error);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                final Throwable error = (Throwable) p0;
                // The default branch instead reads the key from a VpnConfig payload. It does this
                // before the error null check, so a null payload fails first.
                final String publicKey = ((VpnConfig) payload).getPublicKey();
                Intrinsics.checkNotNull(error);
                SecureLinkController secureLinkController = (SecureLinkController) owner;
                str = (String) arg;
                secureLinkController.onTunnelStartFailed(str, publicKey, error);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
