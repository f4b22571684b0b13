package app.connectivity;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.logging.EventLogger;
import app.rx.FunctionAdapter;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import scheduling.SchedulerProvider;

/**
 * Wi-Fi recovery: while running, each minute a Wi-Fi that is on but holds no network is asked to
 * reconnect to its configured ones (RecoveryCallback runs the ticks and errors).
 */
public final class WifiRecovery extends ServiceController {
    public final SchedulerProvider schedulerProvider;
    public final CompositeDisposable disposableSlot = new CompositeDisposable();

    public WifiRecovery(Context context, SchedulerProvider schedulerProvider) {
        super(context);
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public void setRunning(boolean running) {
        super.setRunning(running);
        disposableSlot.clear();
        if (running) {
            disposableSlot.add(Observable.interval(60L, 60L, TimeUnit.SECONDS, Schedulers.computation())
                    .subscribeOn(schedulerProvider.io())
                    .subscribe(new FunctionAdapter(0, new RecoveryCallback(this, 0)), new FunctionAdapter(1, new RecoveryCallback(this, 1))));
        }
    }

    public void recoverWifi() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() == -1
                && !wifiManager.getConfiguredNetworks().isEmpty()) {
            EventLogger.logSimple(Tag.NET, EventCode.NET_STATE, "ev", "wifi_recovery_reconnect");
            wifiManager.reconnect();
        }
    }
}
