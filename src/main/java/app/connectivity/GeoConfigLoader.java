package app.connectivity;

import android.content.Context;

import app.core.ErrorHandler;
import app.logging.EventLogger;
import app.work.ActionHandler;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.util.concurrent.TimeUnit;

import kotlin.collections.EmptyList;

import scheduling.AndroidSchedulerProvider;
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
    public ConsumerSingleObserver geoObserver;

    public GeoConfigLoader(Context app, SchedulerProvider schedulerProvider, RemoteApiClient restService) {
        super(app);
        p4.e_2.f(app, "app");
        p4.e_2.f(schedulerProvider, "schedulerProvider");
        p4.e_2.f(restService, "restService");
        this.schedulerProvider = schedulerProvider;
        this.restService = restService;
        this.geoUuid = "";
        this.geoData = EmptyList.a;
    }

    /**
     * geoUuid is updated on every call, even when the request is deferred or skipped. While
     * offline, the call only sets pendingRequest. Once requested is true, later calls return
     * without starting anything.
     */
    public final void requestGeoLocation(String uuid) {
        p4.e_2.f(uuid, "uuid");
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
        ConsumerSingleObserver consumerSingleObserver = this.geoObserver;
        // Any previous geoObserver is passed to DisposableHelper.a before it is replaced, so the
        // field holds only the latest observer.
        if (consumerSingleObserver != null) DisposableHelper.a(consumerSingleObserver);
        AndroidSchedulerProvider provider = (AndroidSchedulerProvider) this.schedulerProvider;
        // The chain starts from a 10-minute value on provider.io(), and each stage below is
        // wrapped with provider.io() again.
        q3.l_2 requestComplete = q3.l_2.d(10L, TimeUnit.MINUTES, provider.io());
        q3.k_2 k_2Var = provider.io();
        io.reactivex.internal.operators.single.e_2 e_2Var = new io.reactivex.internal.operators.single.e_2(requestComplete, k_2Var, 0);
        WifiLocationTask wifiLocationTask = new WifiLocationTask(this, 0);
        FunctionAdapter adapter = new FunctionAdapter(16, wifiLocationTask);
        io.reactivex.internal.operators.single.c cVar = new io.reactivex.internal.operators.single.c(e_2Var, adapter, 0);
        q3.k_2 k_2Var2 = provider.io();
        io.reactivex.internal.operators.single.e_2 e_2Var2 = new io.reactivex.internal.operators.single.e_2(cVar, k_2Var2, 0);
        WifiLocationTask wifiLocationTask2 = new WifiLocationTask(this, 3);
        FunctionAdapter adapter2 = new FunctionAdapter(17, wifiLocationTask2);
        io.reactivex.internal.operators.single.c cVar2 = new io.reactivex.internal.operators.single.c(e_2Var2, adapter2, 0);
        q3.k_2 k_2Var3 = provider.io();
        io.reactivex.internal.operators.single.e_2 e_2Var3 = new io.reactivex.internal.operators.single.e_2(cVar2, k_2Var3, 0);
        ActionHandler actionHandler = new ActionHandler(22, this, uuid);
        FunctionAdapter adapter3 = new FunctionAdapter(18, actionHandler);
        io.reactivex.internal.operators.single.c cVar3 = new io.reactivex.internal.operators.single.c(e_2Var3, adapter3, 0);
        WifiLocationTask wifiLocationTask3 = new WifiLocationTask(this, 4);
        FunctionAdapter adapter4 = new FunctionAdapter(6, wifiLocationTask3);
        io.reactivex.internal.operators.single.h_2 h_2Var = new io.reactivex.internal.operators.single.h_2(cVar3);
        io.reactivex.internal.operators.flowable.d_2 d_2Var = new io.reactivex.internal.operators.flowable.d_2(h_2Var, adapter4, 2);
        A3.n_2 n_2Var = new A3.n_2(d_2Var);
        q3.k_2 k_2Var4 = provider.io();
        io.reactivex.internal.operators.single.e_2 e_2Var4 = new io.reactivex.internal.operators.single.e_2(n_2Var, k_2Var4, 0);
        FunctionAdapter adapter5 = new FunctionAdapter(7, this);
        q3.l_2 b_2Var = new io.reactivex.internal.operators.single.b_2(e_2Var4, adapter5, 1);
        WifiLocationTask wifiLocationTask4 = new WifiLocationTask(this, 1);
        FunctionAdapter onSuccess = new FunctionAdapter(11, wifiLocationTask4);
        // Errors go to ErrorHandler(12). requested is not reset here, so this method does not
        // retry a failed request.
        FunctionAdapter onError = new FunctionAdapter(15, new ErrorHandler(12));
        ConsumerSingleObserver consumerSingleObserver2 = new ConsumerSingleObserver<>(onSuccess, onError);
        b_2Var.b(consumerSingleObserver2);
        this.geoObserver = consumerSingleObserver2;
    }
}
