package com.melrizo.androidutils.data.remote;

import com.melrizo.androidutils.data.entity.Audit;
import com.melrizo.androidutils.data.entity.ConnectionEnd;
import com.melrizo.androidutils.data.entity.DeviceUUID;
import com.melrizo.androidutils.data.entity.UpdateDevice;
import com.melrizo.androidutils.data.entity.VNCData;

import m5.s_2;
import m5.t_2;

/**
 * HTTP requests to the remote-control API.
 */

public interface RemoteControlApi {
    /**
     * Every remote-control endpoint takes the signed AccessKeyId, Signature and Expires as query
     * parameters. Audit, unregister, heartbeat and connection-ended return q3.a_2 rather than a
     * VNCData result.
     */
    @m5.o_2("api/remote-control/audit")
    q3.a_2 sendAudit(
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final Audit body);

    /**
     * Register and unregister take the device UUID in the body, while update and updateHeartBeat
     * take it in the path.
     */
    @m5.o_2("api/remote-control/register")
    q3.l_2<VNCData> registerDevice(
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final DeviceUUID body);

    @m5.o_2("api/remote-control/unregister")
    q3.a_2 unregisterDevice(
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final DeviceUUID body);

    @m5.o_2("api/remote-control/update/{uuid}")
    q3.l_2<VNCData> updateDevice(
            @s_2("uuid") final String uuid,
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final UpdateDevice body);

    @m5.o_2("api/remote-control/updateHeartBeat/{uuid}")
    q3.a_2 updateHeartBeat(
            @s_2("uuid") final String uuid,
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires);

    @m5.o_2("api/remote-control/connection-ended")
    q3.a_2 reportConnectionEnded(
            @t_2("AccessKeyId") final String accessKeyId,
            @t_2("Signature") final String signature,
            @t_2("Expires") final long expires,
            @m5.a_2 final ConnectionEnd body);
}
