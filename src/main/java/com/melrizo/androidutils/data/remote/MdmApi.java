package com.melrizo.androidutils.data.remote;

import java.util.Map;

import m5.s_2;
import m5.t_2;

/**
 * HTTP requests to the MDM API.
 */

public interface MdmApi {
    /**
     * Every MDM call carries AccessKeyId, Signature and Expires as query parameters, taken from an
     * ApiSecure obtained before the call.
     */
    @m5.f_2("device-info/{uuid}")
    q3.l_2<Map<String, Object>> getDeviceInfo(
            @s_2("uuid") final String uuid,
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires);

    /**
     * The securelink calls send their parameters as a string map in the body. The response comes
     * back as an untyped map.
     */
    @m5.o_2("securelink/status")
    q3.l_2<Map<String, Object>> getSecureLinkStatus(
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final Map<String, String> params);

    @m5.o_2("securelink/deprovision")
    q3.l_2<Map<String, Object>> deprovisionSecureLink(
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final Map<String, String> params);

    @m5.o_2("securelink/provision")
    q3.l_2<Map<String, Object>> provisionSecureLink(
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final Map<String, String> params);
}
