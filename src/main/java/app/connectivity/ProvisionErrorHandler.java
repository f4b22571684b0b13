package app.connectivity;

import android.os.SystemClock;

import app.logging.EventLogger;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import retrofit2.HttpException;

public final class ProvisionErrorHandler implements Function1 {
    public final SecureLinkController manager;
    public final String uuid;
    public final boolean paired;

    public ProvisionErrorHandler(SecureLinkController manager, String uuid, boolean paired) {
        this.manager = manager;
        this.uuid = uuid;
        this.paired = paired;
    }

    @Override
    public final Object invoke(Object error) {
        SecureLinkController manager = this.manager;
        String uuid = this.uuid;
        boolean paired = this.paired;
        Throwable throwable = (Throwable) error;
        throwable.getMessage();
        Long retryAfter = null;
        boolean forbidden = false;
        if (error instanceof HttpException) {
            // The error body is read and the result is discarded. Any exception while reading is
            // swallowed, so logging and retry scheduling still run.
            try {
                retrofit2.Response body = ((HttpException) error).response();
                if (body != null) {
                    okhttp3.ResponseBody errorBody = body.errorBody();
                    if (errorBody != null) {
                        errorBody.string();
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
            throwable.getClass().getSimpleName());
        if (error instanceof HttpException) {
            forbidden = ((HttpException) error).code() == 403;
        }
        if (forbidden) {
            manager.getClass();
            manager.lastProvision = new Pair<>(uuid, paired);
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
            manager.publicKey = keys != null ? (String) keys.getSecond() : null;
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
            if (error instanceof HttpException) {
                retrofit2.Response response = ((HttpException) error).response();
                if (response != null) {
                    String header = response.headers().get("Retry-After");
                    if (header != null) {
                        String trimmed = StringsKt.trim((CharSequence) header).toString();
                        if (trimmed != null) {
                            retryAfter = StringsKt.toLongOrNull(trimmed);
                        }
                    }
                }
            }
            manager.scheduleRetry(uuid, retryAfter);
        }
        return Unit.INSTANCE;
    }
}
