/*
 * Turns a tick or a VNC result into a remote call for one device uuid, using the remote source
 * held by the repository. Kind 0 sends a signed heartbeat, kind 1 sends a new pairing code and
 * emits it, and any other kind sends a code together with VNC data.
 */
package app.mdm;

import io.reactivex.Single;

import com.melrizo.androidutils.data.entity.VNCData;
import com.melrizo.androidutils.data.remote.ApiSecure;
import com.melrizo.androidutils.data.remote.RemoteControlRepository;
import com.melrizo.androidutils.data.repository.RegisterDevice2Vnc;
import com.melrizo.androidutils.service.RetryWithDelay;
import kotlin.jvm.internal.Intrinsics;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public final class RemoteActionFunction implements kotlin.jvm.functions.Function1 {

    public final int kind;
    public final RemoteRepositoryImpl remoteRepository;
    /**
     * The device identifier sent with every request made here.
     */
    public final String uuid;

    public RemoteActionFunction(RemoteRepositoryImpl remoteRepository, String uuid, int kind) {
        this.kind = kind;
        this.remoteRepository = remoteRepository;
        this.uuid = uuid;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter((Long) obj, "it");
                RemoteControlRepository remoteControlRepository = this.remoteRepository.remoteSource;
                String uuid = this.uuid;
                remoteControlRepository.getClass();
                Intrinsics.checkNotNullParameter(uuid, "uuid");
                // The signed-request call derives its access key, signature and expiry from these
                // two entries, and they are then passed to updateHeartBeat.
                HashMap params = new HashMap();
                params.put("Name", "updateHeartBeat");
                params.put("UUID", uuid);
                Single<ApiSecure> singleCall = remoteControlRepository.createRequest(params);
                return singleCall.flatMapCompletable(secure -> remoteControlRepository.remoteRestApi
                        .updateHeartBeat(uuid, secure.accessKeyId, secure.signature, secure.expires));
            case 1:
                Intrinsics.checkNotNullParameter((Long) obj, "it");
                this.remoteRepository.getClass();
                // nextInt(10000) gives 0 to 9999 and %04d pads it to four digits, so 42 becomes
                // "0042". The Arrays.copyOf only forms the one-element varargs array.
                int code = new SecureRandom().nextInt(10000);
                String displayCode = String.format(Locale.US, "%04d", Arrays.copyOf(new Object[]{Integer.valueOf(code)}, 1));
                Single<VNCData> pairOrResetDevice = this.remoteRepository.remoteSource.updateDevice(this.uuid, displayCode);
                // The code is emitted only after updateDevice succeeds; the server response itself
                // is discarded.
                return pairOrResetDevice.map(vnc -> displayCode);
            default:
                VNCData vnc = (VNCData) obj;
                Intrinsics.checkNotNullParameter(vnc, "vnc");
                this.remoteRepository.getClass();
                int vncCode = new SecureRandom().nextInt(10000);
                String vncPairingCode = String.format(Locale.US, "%04d", Arrays.copyOf(new Object[]{Integer.valueOf(vncCode)}, 1));
                Single<VNCData> pairOrResetDevice2 = this.remoteRepository.remoteSource.updateDevice(this.uuid, vncPairingCode);
                // The handler pairs the incoming VNC data with the new code and maps the update
                // result.
                RegisterDevice2Vnc updateHandler = new RegisterDevice2Vnc(vnc, vncPairingCode);
                // The single is retried (10 times, 4 s apart) as a stream and wrapped, so callers
                // get a stream rather than a single.
                return pairOrResetDevice2.map(updateHandler::invoke).toFlowable()
                        .retryWhen(RetryWithDelay.INSTANCE::invoke).toObservable();
        }
    }
}
