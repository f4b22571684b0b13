package app.connectivity;

import app.mdm2.MdmController;

import com.melrizo.androidutils.data.socket.ReconnectAction;

import io.reactivex.Observable;
import io.reactivex.internal.functions.Functions;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The MDM service's watchdog, started once by AppService.updateMdmConfig: marks the service
 * running, connects the socket, then every RECONNECT_SECONDS lets ReconnectAction reopen a socket
 * that failed to connect.
 */
public final class WatchdogTask implements Callable<Boolean> {
    public static final long RECONNECT_SECONDS = 30L;
    public final AppContextHolder holder;
    public final int kind;

    public WatchdogTask(AppContextHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public Boolean call() {
        AppContextHolder holder = this.holder;
        holder.running = true;
        holder.reportConnecting();
        ReconnectAction tick = new ReconnectAction(holder.socketClient);
        holder.watchdog = Observable.interval(RECONNECT_SECONDS, TimeUnit.SECONDS, holder.schedulerProvider.backgroundScheduler())
                .subscribe(tick::invoke, Functions.ON_ERROR_MISSING);
        return true;
    }
}
