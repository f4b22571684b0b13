package com.melrizo.androidutils.data.remote;

import java.util.Map;

/** Signs a request's map ({Name, UUID, ...}) into the AccessKeyId, Signature and Expires it is sent with. */
public interface RequestSigner {
    ApiSecure sign(Map<String, Object> params);
}
