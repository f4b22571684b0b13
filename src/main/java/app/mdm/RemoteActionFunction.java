package app.mdm;

import io.reactivex.Single;

import adapters.FunctionAdapter;
import app.watchdog.ConsumerAdapter;
import app.watchdog.FunctionWrapper;
import app.work.ActionHandler;
import com.melrizo.androidutils.data.entity.VNCData;
import com.melrizo.androidutils.data.remote.RemoteControlRepository;
import functions.UnaryFunction;
import holders.ValueHolder;
import kotlin.jvm.internal.Intrinsics;
import mappers.MappedSingle;
import observables.StreamWrapper;
import requests.RequestCall;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Kind 0 sends a heartbeat, kind 1 sets a new pairing code, and any other kind sets a VNC pairing
 * code. For kinds 0 and 1 the argument is a Long that is only checked for null.
 */
public final class RemoteActionFunction implements UnaryFunction {

    public final int kind;
    public final RemoteRepository2 remoteRepository;
    public final String uuid;

    public RemoteActionFunction(RemoteRepository2 remoteRepository2, String str, int i) {
        this.kind = i;
        this.remoteRepository = remoteRepository2;
        this.uuid = str;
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
                HashMap params = new HashMap();
                // The request names the heartbeat call and identifies the device by UUID.
                params.put("Name", "updateHeartBeat");
                params.put("UUID", uuid);
                RequestCall singleCall = remoteControlRepository.createRequest(params);
                ActionHandler handler = new ActionHandler(16, remoteControlRepository, uuid);
                FunctionAdapter mapped = new FunctionAdapter(14, handler);
                return singleCall.flatMapCompletable(mapped);
            case 1:
                Intrinsics.checkNotNullParameter((Long) obj, "it");
                RemoteRepository2 remoteRepository22 = this.remoteRepository;
                remoteRepository22.getClass();
                // nextInt(10000) gives 0 to 9999. "%04d" pads this to four digits, so 42 becomes
                // "0042". Locale.US keeps the digits ASCII.
                int code = new SecureRandom().nextInt(10000);
                String displayCode = String.format(Locale.US, "%04d", Arrays.copyOf(new Object[]{Integer.valueOf(code)}, 1));
                Single pairOrResetDevice = remoteRepository22.remoteSource.updateDevice(this.uuid, displayCode);
                // The same code string is sent to the server and handed to the mapper, so the
                // result carries exactly the code that was set.
                ValueHolder pairingCodeHolder = new ValueHolder(displayCode, 19);
                FunctionWrapper mapperFunc = new FunctionWrapper(28, pairingCodeHolder);
                return new MappedSingle(pairOrResetDevice, mapperFunc, 1);
            default:
                VNCData vnc = (VNCData) obj;
                Intrinsics.checkNotNullParameter(vnc, "vnc");
                RemoteRepository2 remoteRepository23 = this.remoteRepository;
                remoteRepository23.getClass();
                int vncCode = new SecureRandom().nextInt(10000);
                // This uses the same four-digit format as kind 1.
                String vncPairingCode = String.format(Locale.US, "%04d", Arrays.copyOf(new Object[]{Integer.valueOf(vncCode)}, 1));
                Single pairOrResetDevice2 = remoteRepository23.remoteSource.updateDevice(this.uuid, vncPairingCode);
                // The VNC data is paired with the code that was sent.
                ActionHandler updateHandler = new ActionHandler(11, vnc, vncPairingCode);
                FunctionWrapper mapperFunc2 = new FunctionWrapper(22, updateHandler);
                MappedSingle mappedUpdate = new MappedSingle(pairOrResetDevice2, mapperFunc2, 1);
                ConsumerAdapter consumer = new ConsumerAdapter(21);
                FunctionWrapper doOnSuccessFunc = new FunctionWrapper(23, consumer);
                // The single is turned into a stream and wrapped, so callers get a stream rather
                // than a single.
                io.reactivex.internal.operators.single.h_2 toObservable = new io.reactivex.internal.operators.single.h_2(mappedUpdate);
                io.reactivex.internal.operators.flowable.d_2 flowableFromSingle = new io.reactivex.internal.operators.flowable.d_2(toObservable, doOnSuccessFunc, 2);
                return new StreamWrapper(flowableFromSingle);
        }
    }
}
