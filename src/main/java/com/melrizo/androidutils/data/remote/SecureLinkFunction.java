package com.melrizo.androidutils.data.remote;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 requests secure-link status and any other mode deprovisions. params is sent unchanged as
 * the body, so both calls share one map shape.
 */
public final class SecureLinkFunction implements Function1 {
    public final int mode;

    public final MdmApi client;
    public final Object params;

    public SecureLinkFunction(MdmApi client, Map params, int mode) {
        this.mode = mode;

        this.client = client;
        this.params = params;
    }

    @Override
    public final Object invoke(Object p0) {
        int i = this.mode;
        ApiSecure apiSecure = (ApiSecure) p0;

        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(apiSecure, "apiSecure");
                return client.getSecureLinkStatus(apiSecure.accessKeyId, apiSecure.signature,
                        apiSecure.expires, (Map) params);
            default:
                Intrinsics.checkNotNullParameter(apiSecure, "apiSecure");
                return client.deprovisionSecureLink(apiSecure.accessKeyId, apiSecure.signature,
                        apiSecure.expires, (Map) params);
        }
    }
}
