/*
 * Turns each poll tick into a device-info fetch for the stored key through the shared
 * ConfigPoller's restService. Any fetch error is replaced with an empty map, so subscribers
 * receive a value instead of an error.
 */
package app.connectivity;

import app.logging.EventLogger;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import java.util.Collections;

import kotlin.jvm.functions.Function1;

/**
 * Maps a poll tick to a retrying config fetch.
 */
public final class FetchMapper implements Function1 {
    /**
     * Both kinds answer a failed fetch with an empty map; kind 1 (pairing) also logs it.
     */
    public final int kind;
    public final ConfigPoller state;
    public final String key;

    public FetchMapper(ConfigPoller configPoller, String key, int kind) {
        this.kind = kind;
        this.state = configPoller;
        this.key = key;
    }

    @Override
    public final Object invoke(Object obj) {
        // The incoming tick value is never read; only kind, key and state shape the request.
        switch (this.kind) {
            case 0:
                {
                    return this.state.restService.fetchDeviceInfo(this.key).onErrorReturnItem(Collections.emptyMap());
                }
            default:
                {
                    return this.state.restService.fetchDeviceInfo(this.key).onErrorReturn(error -> {
                        // Only the exception's simple class name is logged, not its message.
                        EventLogger.logThreePairsPlain(Tag.MDM, EventCode.API_CALL, "op", "deviceConfig", "phase", "unpaired", "cause",
                                error.getClass().getSimpleName());
                        return Collections.emptyMap();
                    });
                }
        }
    }
}
