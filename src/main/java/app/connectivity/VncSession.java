package app.connectivity;

import android.content.Context;
import android.media.projection.MediaProjection;

import app.logging.EventLogger;
import app.mdm.RemoteRepository;
import app.mdm.RemoteRepositoryImpl;

import com.melrizo.androidutils.data.entity.Audit;
import com.melrizo.androidutils.data.entity.ConnectionEnd;
import com.melrizo.androidutils.data.entity.DeviceUUID;
import com.melrizo.androidutils.data.entity.VNCData;
import com.melrizo.androidutils.data.remote.RegisterUnregisterFunction;
import com.melrizo.androidutils.data.remote.RemoteControlRepository;
import com.melrizo.androidutils.service.MediaProjectionController;
import com.melrizo.androidutils.service.RetryWithDelay;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.CallbackCompletableObserver;
import io.reactivex.internal.subscribers.LambdaSubscriber;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import scheduling.SchedulerProvider;

/**
 * VNC remote control. Activation asks for screen-capture consent, mirrors the screen on a virtual
 * display, registers the device for remote control and starts the VNC server on that display.
 * AppService activates it for an active device with remote control on, and tears it down otherwise.
 */
public final class VncSession extends ServiceController {
    public final SchedulerProvider schedulerProvider;
    public final RemoteRepository remoteRepository;
    public final MediaProjectionController mediaProjectionController;
    public final VncServerSession serverSession;
    /** Whether remote control is wanted; AppService acts when it flips. */
    public boolean active;
    public String activeUuid;
    public volatile boolean stopped = true;
    /** The projection and its mirror display, while the session has them. */
    public MediaProjectionData projectionData;
    /** The pending activation, or (after deactivation) the unregister request. */
    public CallbackCompletableObserver activationObserver;
    /** The registered remote-control data; its accessPassword is the viewers' access code. */
    public volatile VNCData vncData;
    /** The hourly new access code. */
    public LambdaSubscriber pendingSubscriber;
    public Disposable heartbeat;
    /** A projection stopped by the system ends the session. */
    public final MediaProjection.Callback listener = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", "projection_stopped");
            stop();
        }
    };

    public VncSession(Context context, SchedulerProvider schedulerProvider, RemoteRepository remoteRepository,
            MediaProjectionController mediaProjectionController, VncServerSession serverSession) {
        super(context);
        this.schedulerProvider = schedulerProvider;
        this.remoteRepository = remoteRepository;
        this.mediaProjectionController = mediaProjectionController;
        this.serverSession = serverSession;
        serverSession.controller = this;
    }

    /** Main thread only. Consent (retried), then POST register, then the server starts (VncActionHandler 0 and 1). */
    public final void activate(String uuid) {
        activeUuid = uuid;
        stopped = false;
        mediaProjectionController.registerService(this);
        // A pending unregister request is dropped, so it can't land after the new registration.
        if (activationObserver != null) {
            DisposableHelper.dispose(activationObserver);
        }
        RemoteControlRepository repository = ((RemoteRepositoryImpl) remoteRepository).remoteSource;
        DeviceUUID deviceUUID = new DeviceUUID();
        deviceUUID.UUID = uuid;
        HashMap hashMap = new HashMap();
        hashMap.put("Name", "registerDevice");
        hashMap.put("UUID", uuid);
        RegisterUnregisterFunction register = new RegisterUnregisterFunction(repository, deviceUUID, 1);
        Single<VNCData> registration = repository.createRequest(hashMap)
                .flatMap(secure -> (Single<VNCData>) register.invoke(secure))
                .retryWhen(RetryWithDelay.INSTANCE::invoke)
                .subscribeOn(schedulerProvider.io());
        // A retry resubscribes from the timer's thread; the request must start on the main thread.
        activationObserver = mediaProjectionController.requestMediaProjection(this)
                .subscribeOn(schedulerProvider.mainThread())
                .retryWhen(RetryWithDelay.INSTANCE::invoke)
                .doOnSuccess(new VncActionHandler(this, 0))
                .flatMap(projection -> registration)
                .observeOn(schedulerProvider.mainThread())
                .doOnSuccess(new VncActionHandler(this, 1))
                .ignoreElement()
                .subscribeWith(new CallbackCompletableObserver(new VncActionHandler(this, 3), Functions.EMPTY_ACTION));
    }

    /** Stops the VNC server, the access-code renewal and the heartbeat; the projection is left to the caller. */
    public final void stop() {
        stopped = true;
        vncData = null;
        if (pendingSubscriber != null) {
            pendingSubscriber.dispose();
            pendingSubscriber = null;
        }
        if (heartbeat != null) {
            heartbeat.dispose();
            heartbeat = null;
        }
        serverSession.shutdown(false);
    }

    /** POST unregister (retried), kept in activationObserver; AppService calls it when remote control turns off. */
    public final void unregister(String uuid) {
        CallbackCompletableObserver activationObserver = this.activationObserver;
        if (activationObserver != null) {
            DisposableHelper.dispose(activationObserver);
        }
        RemoteRepositoryImpl repository = (RemoteRepositoryImpl) remoteRepository;
        RemoteControlRepository remoteControlRepository = repository.remoteSource;
        DeviceUUID deviceUUID = new DeviceUUID();
        deviceUUID.UUID = uuid;
        HashMap hashMap = new HashMap();
        hashMap.put("Name", "unRegisterDevice");
        hashMap.put("UUID", uuid);
        RegisterUnregisterFunction requestFunction = new RegisterUnregisterFunction(remoteControlRepository, deviceUUID, 0);
        // The unregister request runs on the background scheduler and its result is
        // delivered on the main scheduler.
        this.activationObserver = remoteControlRepository.createRequest(hashMap)
                .flatMapCompletable(secure -> (Completable) requestFunction.invoke(secure))
                .retryWhen(RetryWithDelay.INSTANCE::invoke)
                .subscribeOn(schedulerProvider.backgroundScheduler())
                .observeOn(schedulerProvider.mainThread())
                .subscribeWith(new CallbackCompletableObserver(new VncActionHandler(this, 3), Functions.EMPTY_ACTION));
    }

    /** POST connection-ended with the address of the viewer that left. */
    public final void reportConnectionEnded(VNCData payload, String ip) {
        String uuid = payload.UUID;
        Intrinsics.checkNotNullExpressionValue(uuid, "UUID");
        // Requires the repository to be a RemoteRepositoryImpl. Any other implementation
        // throws ClassCastException.
        RemoteControlRepository remote = ((RemoteRepositoryImpl) this.remoteRepository).remoteSource;
        ConnectionEnd connectionEnd = new ConnectionEnd();
        connectionEnd.UUID = uuid;
        connectionEnd.connectAddress = ip;
        // The same ConnectionEnd object goes into the signed request body and into the
        // follow-up handler.
        HashMap requestData = new HashMap<>();
        requestData.put("UUID", uuid);
        requestData.put("payload", connectionEnd);
        remote.createRemoteRequest(requestData)
                .flatMapCompletable(secure -> remote.remoteRestApi.reportConnectionEnded(secure.accessKeyId,
                        secure.signature, secure.expires, connectionEnd))
                .subscribeOn(schedulerProvider.io())
                .subscribe(Functions.EMPTY_ACTION, new VncActionHandler(this, 3));
    }

    /** Sends the signed audit of a viewer event, named as it is logged. */
    public final void sendAudit(VNCData payload, String event) {
        RemoteControlRepository remote = ((RemoteRepositoryImpl) this.remoteRepository).remoteSource;
        Audit audit = new Audit();
        audit.UUID = payload.UUID;
        audit.event = event;
        audit.cloudAddress = payload.cloudAddress;
        HashMap requestData = new HashMap<>();
        requestData.put("UUID", payload.UUID);
        requestData.put("payload", audit);
        remote.createRemoteRequest(requestData)
                .flatMapCompletable(secure -> remote.remoteRestApi.sendAudit(secure.accessKeyId, secure.signature,
                        secure.expires, audit))
                .subscribeOn(schedulerProvider.io())
                .subscribe(Functions.EMPTY_ACTION, new VncActionHandler(this, 3));
    }
}
