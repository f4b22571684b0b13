/*
 * Adapts an ApiSecure from a signing step into a secure-link MDM call as a Kotlin Function1,
 * reusing the MdmApi client and body map captured at construction.
 */
package com.melrizo.androidutils.data.remote;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SecureLinkFunction implements Function1 {
    public final int mode;

    public final MdmApi client;
    public final Map params;

    public SecureLinkFunction(MdmApi client, Map params, int mode) {
        this.mode = mode;

        this.client = client;
        this.params = params;
    }

    @Override
    public final Object invoke(Object input) {
        ApiSecure apiSecure = (ApiSecure) input;

        // Mode 0 queries the secure-link status and any other mode deprovisions; both send the
        // same stored params map as the body.
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(apiSecure, "apiSecure");
                return client.getSecureLinkStatus(apiSecure.accessKeyId, apiSecure.signature,
                        apiSecure.expires, params);
            default:
                Intrinsics.checkNotNullParameter(apiSecure, "apiSecure");
                return client.deprovisionSecureLink(apiSecure.accessKeyId, apiSecure.signature,
                        apiSecure.expires, params);
        }
    }
}
