/*
 * Immutable holder for one set of signed credentials, whose three values callers pass as the
 * AccessKeyId, Signature and Expires query parameters.
 */
package com.melrizo.androidutils.data.remote;

public final class ApiSecure {
    public final String accessKeyId;
    public final String signature;
    public final long expires;

    public ApiSecure(String accessKeyId, String signature, long expires) {
        this.accessKeyId = accessKeyId;
        this.signature = signature;
        this.expires = expires;
    }
}
