/*
 * Implements MeasurementApi by wrapping each call's arguments in a command object and handing it
 * to service.a. Writes such as events, conditional user properties and ad unit exposure return at
 * once. Reads create a fresh I_2 receiver, pass it inside the command, then call receiver.e with a
 * number that differs per method (50, 500, 5000 or 10000) and convert the result with I_2.g.
 * Several reads replace a null result with a fallback: a random id, an empty list or map, or 25.
 */
package analytics.bridge;

import android.os.BaseBundle;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.I_2;
import com.google.android.gms.internal.measurement.Y_2;
import com.google.android.gms.internal.measurement.Z_2;
import com.google.android.gms.internal.measurement.a0_2;
import com.google.android.gms.internal.measurement.b0_2;
import com.google.android.gms.internal.measurement.d0;
import com.google.android.gms.internal.measurement.f0_2;
import com.google.android.gms.internal.measurement.l0_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import measurement.MeasurementApi;

public final class AppMeasurementBridge implements MeasurementApi {
    /**
     * Every method reads this same instance and passes it into the command object it builds, so
     * all calls go through one service.
     */
    public final l0_2 service;

    public AppMeasurementBridge(l0_2 service) {
        this.service = service;
    }

    @Override
    public final void logEvent(String origin, String name, Bundle bundle) {
        l0_2 api = this.service;
        // The last argument, true, is fixed for every logged event.
        api.a(new f0_2(api, origin, name, bundle, true));
    }

    @Override
    public final long generateEventId() {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        // Each single-value read builds a d0 with a different selector: 0 app instance id, 1 app
        // id, 2 event id, 3 screen name, 4 screen class.
        api.a(new d0(api, receiver, 2));
        Long l = (Long) I_2.g(receiver.e(500L), Long.class);
        if (l != null) {
            return l.longValue();
        }
        // fall back to a random id when the service does not answer in time
        return new Random(System.nanoTime() ^ System.currentTimeMillis()).nextLong() + ++api.d;
    }

    @Override
    public final void clearConditionalUserProperty(String name, String origin, Bundle bundle) {
        l0_2 api = this.service;
        api.a(new a0_2(api, name, origin, bundle, 0));
    }

    @Override
    public final String getCurrentScreenName() {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        api.a(new d0(api, receiver, 3));
        return (String) I_2.g(receiver.e(500L), String.class);
    }

    @Override
    public final String getCurrentScreenClass() {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        api.a(new d0(api, receiver, 4));
        return (String) I_2.g(receiver.e(500L), String.class);
    }

    @Override
    public final List getConditionalUserProperties(String name, String origin) {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        api.a(new a0_2(api, name, origin, receiver, 1));
        // A null result becomes an immutable empty list, so callers never get null here.
        List list = (List) I_2.g(receiver.e(5000L), List.class);
        return list == null ? Collections.emptyList() : list;
    }

    @Override
    public final void setConditionalUserProperty(Bundle bundle) {
        l0_2 api = this.service;
        api.a(new Z_2(api, bundle, 0));
    }

    @Override
    public final int getMaxUserProperties(String origin) {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        api.a(new b0_2(api, origin, receiver));
        Integer count = (Integer) I_2.g(receiver.e(10000L), Integer.class);
        // When no count comes back, 25 is returned.
        return count == null ? 25 : count.intValue();
    }

    @Override
    public final String getGmpAppId() {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        api.a(new d0(api, receiver, 1));
        // This read passes 50 to e, a much smaller value than the 500 used by the other
        // single-value reads.
        return (String) I_2.g(receiver.e(50L), String.class);
    }

    @Override
    public final void beginAdUnitExposure(String adUnitId) {
        l0_2 api = this.service;
        // Begin passes 3 and end passes 2 to Y_2, with the same adUnitId and false flag.
        api.a(new Y_2(api, adUnitId, 3, false));
    }

    @Override
    public final String getAppInstanceId() {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        api.a(new d0(api, receiver, 0));
        return (String) I_2.g(receiver.e(500L), String.class);
    }

    @Override
    public final Map getUserProperties(String name, String origin, boolean includeInternal) {
        l0_2 api = this.service;
        I_2 receiver = new I_2();
        api.a(new f0_2(api, name, origin, includeInternal, receiver));
        BaseBundle bundle = receiver.e(5000L);
        // Both a null bundle and an empty one give an immutable empty map.
        if (bundle == null || bundle.size() == 0) {
            return Collections.emptyMap();
        }
        HashMap map = new HashMap<>(bundle.size());
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only Double, Long and String values are copied; any other type is dropped. For
            // example, {a: 1L, b: true} becomes {a: 1L}.
            if ((value instanceof Double) || (value instanceof Long) || (value instanceof String)) {
                map.put(key, value);
            }
        }
        return map;
    }

    @Override
    public final void endAdUnitExposure(String adUnitId) {
        l0_2 api = this.service;
        api.a(new Y_2(api, adUnitId, 2, false));
    }
}
