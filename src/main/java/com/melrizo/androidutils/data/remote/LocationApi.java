package com.melrizo.androidutils.data.remote;

import com.melrizo.androidutils.data.entity.GoogleGeolocation;
import com.melrizo.androidutils.data.entity.LocationData;

import m5.s_2;
import m5.t_2;

/**
 * HTTP request that updates the device geolocation.
 */

public interface LocationApi {
    /**
     * uuid fills the path. The signed credentials travel as query parameters and the geolocation
     * as the body.
     */
    @m5.o_2("updateGeolocation/{uuid}")
    q3.l_2<LocationData> updateGeolocation(@s_2("uuid") final String uuid,
                                       @t_2("AccessKeyId") final String accessKeyId,
                                       @t_2("Signature") final String signature,
                                       @t_2("Expires") final long expires,
                                       @m5.a_2 final GoogleGeolocation body);

}
