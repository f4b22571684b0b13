package app.connectivity;

import android.os.SystemClock;

import app.logging.EventLogger;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import kotlin.Pair;

import retrofit2.HttpException;

public final class ProvisionErrorHandler implements o4.l_2 {
    public final WireGuardService manager;
    public final String uuid;
    public final boolean paired;

    public ProvisionErrorHandler(WireGuardService manager, String uuid, boolean paired) {
        this.manager = manager;
        this.uuid = uuid;
        this.paired = paired;
    }

    @Override
    public final Object invoke(Object error) {
        WireGuardService manager = this.manager;
        String uuid = this.uuid;
        boolean paired = this.paired;
        Throwable it = (Throwable) error;
        it.getMessage();
        Long retryAfter = null;
        Object obj = error;
        boolean z = false;
        if (obj instanceof HttpException) {
            // The error body is read and the result is discarded. Any exception while reading is
            // swallowed, so logging and retry scheduling still run.
            try {
                j5.M_2 body = ((HttpException) obj).b;
                if (body != null) {
                    P4.D_2 errorBody = body.c;
                    if (errorBody != null) {
                        errorBody.q();
                    }
                }
            } catch (Exception e) {
            }
        }
        Tag tag = Tag.NET;
        EventCode eventCode = EventCode.VPN_STATE;
        Level level = Level.WARN;
        // Only the exception's simple class name is logged, not its message.
        EventLogger.logThreePairs(
            tag,
            eventCode,
            level,
            "ev",
            "provision_bad",
            "reason",
            "error",
            "cause",
            it.getClass().getSimpleName());
        if (obj instanceof HttpException) {
            z = ((HttpException) obj).a == 403;
        }
        if (z) {
            Boolean paired2 = paired;
            manager.getClass();
            manager.lastProvision = new Pair<>(uuid, paired2);
            manager.startedAt = SystemClock.elapsedRealtime();
            // delay_s is logged as 3600 to match the value passed to scheduleProvisionRetry below.
            // Change both together.
            EventLogger.logThreePairsAndLong(
                tag,
                eventCode,
                level,
                "ev",
                "provision_retry",
                "reason",
                "forbidden",
                "paired",
                String.valueOf(paired),
                "delay_s",
                3600L);
            Pair keys = manager.keyPair;
            // publicKey becomes null when no keyPair is set.
            manager.publicKey = keys != null ? (String) keys.b : null;
            manager.scheduleProvisionRetry(3600L, uuid);
            String currentDeviceUuid = manager.deviceUuid;
            // maybeRetryProvision runs only when a device uuid is known.
            if (currentDeviceUuid != null) {
                manager.maybeRetryProvision(currentDeviceUuid, manager.activeDevice);
            }
        } else {
            manager.getClass();
            // retryAfter stays null unless an HTTP response carries a Retry-After header. Non-HTTP
            // errors always pass null.
            if (obj instanceof HttpException) {
                j5.M_2 response = ((HttpException) obj).b;
                if (response != null) {
                    String header = response.a.f.a("Retry-After");
                    if (header != null) {
                        String trimmed = v4.e_2.p0(header).toString();
                        if (trimmed != null) {
                            retryAfter = v4.l_2.M(trimmed);
                        }
                    }
                }
            }
            manager.scheduleRetry(uuid, retryAfter);
        }
        return a4.i_2.a;
    }
}
