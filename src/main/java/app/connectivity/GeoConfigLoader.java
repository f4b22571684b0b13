package app.connectivity;

import android.content.Context;

import app.core.ActionHandler;
import app.logging.EventLogger;
import app.rx.FunctionAdapter;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import io.reactivex.Single;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import scheduling.SchedulerProvider;

/**
 * Loads geo configuration at most once while requested stays true. geoUuid starts empty and
 * geoData starts as an empty list.
 */
public final class GeoConfigLoader extends ServiceController {
    public final SchedulerProvider schedulerProvider;
    public final RemoteApiClient restService;
    public boolean pendingRequest;
    public String geoUuid;
    public Object geoData;
    public boolean requested;
    public ConsumerSingleObserver requestObserver;

    public GeoConfigLoader(Context app, SchedulerProvider schedulerProvider, RemoteApiClient restService) {
        super(app);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(schedulerProvider, "schedulerProvider");
        Intrinsics.checkNotNullParameter(restService, "restService");
        this.schedulerProvider = schedulerProvider;
        this.restService = restService;
        this.geoUuid = "";
        this.geoData = Collections.emptyList();
    }

    /**
     * geoUuid is updated on every call, even when the request is deferred or skipped. While
     * offline, the call only sets pendingRequest. Once requested is true, later calls return
     * without starting anything.
     */
    public final void requestLocation(String uuid) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        EventLogger.logFourPairs(Tag.CFG, EventCode.CFG_APPLY, Level.DEBUG, "src", "geo", "ev", "request", "done", String.valueOf(this.requested), "net", String.valueOf(this.networkAvailable));
        this.geoUuid = uuid;
        if (!this.networkAvailable) {
            this.pendingRequest = true;
            return;
        }
        if (this.requested) return;
        // requested is set before the chain is built, so a second call in the meantime is ignored.
        // Nothing in this method clears it.
        this.requested = true;
        ConsumerSingleObserver previous = this.requestObserver;
        // Any previous requestObserver is disposed before it is replaced, so the field holds only
        // the latest observer.
        if (previous != null) DisposableHelper.dispose(previous);
        SchedulerProvider provider = this.schedulerProvider;
        // The chain starts from a 10-minute timer on provider.io(), and each stage below is
        // observed on provider.io() again.
        Single delay = Single.timer(10L, TimeUnit.MINUTES, provider.io());
        Single delayed = delay.observeOn(provider.io());
        WifiLocationTask wifiLocationTask = new WifiLocationTask(this, 0);
        FunctionAdapter adapter = new FunctionAdapter(16, wifiLocationTask);
        Single scan = delayed.flatMap(adapter);
        Single scanResults = scan.observeOn(provider.io());
        WifiLocationTask wifiLocationTask2 = new WifiLocationTask(this, 3);
        FunctionAdapter adapter2 = new FunctionAdapter(17, wifiLocationTask2);
        Single geolocation = scanResults.flatMap(adapter2);
        Single geolocated = geolocation.observeOn(provider.io());
        ActionHandler actionHandler = new ActionHandler(22, this, uuid);
        Single located = geolocated.flatMap(value -> (Single) actionHandler.invoke(value));
        WifiLocationTask wifiLocationTask3 = new WifiLocationTask(this, 4);
        FunctionAdapter adapter4 = new FunctionAdapter(6, wifiLocationTask3);
        Single retried = located.retryWhen(adapter4);
        Single retriedOnIo = retried.observeOn(provider.io());
        // The "stop" action: the finished request's observer is disposed and dropped.
        Single request = retriedOnIo.doFinally(() -> {
            EventLogger.logTextText(Tag.CFG, EventCode.CFG_APPLY, Level.DEBUG, "src", "geo", "ev", "stop");
            if (this.requestObserver != null) {
                DisposableHelper.dispose(this.requestObserver);
            }
            this.requestObserver = null;
        });
        WifiLocationTask wifiLocationTask4 = new WifiLocationTask(this, 1);
        FunctionAdapter onSuccess = new FunctionAdapter(11, wifiLocationTask4);
        // Errors are logged. requested is not reset here, so this method does not retry a failed
        // request.
        FunctionAdapter onError = new FunctionAdapter(15, error -> {
            EventLogger.logTextText(Tag.CFG, EventCode.API_CALL, Level.ERROR, "op", "geolocation", "cause",
                    ((Throwable) error).getClass().getSimpleName());
            return null;
        });
        ConsumerSingleObserver observer = new ConsumerSingleObserver<>(onSuccess, onError);
        request.subscribe(observer);
        this.requestObserver = observer;
    }
}
