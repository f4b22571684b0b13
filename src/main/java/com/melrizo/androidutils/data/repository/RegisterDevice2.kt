/*
 * Sets a new password for the device through the remote API and produces the supplied VNCData
 * carrying that password. The API call and RegisterDevice2Vnc are combined in a_2, wrapped by g_2,
 * then by f_2 with RegisterDevice2Retry, and finally by h3.f_2.
 */
package com.melrizo.androidutils.data.repository

import com.melrizo.androidutils.data.entity.VNCData
import io.reactivex.internal.operators.flowable.f_2
import io.reactivex.internal.operators.single.g_2
import j3.a_2

internal class RegisterDevice2(
    val repository: RemoteControlRepositoryImpl,
    val deviceId: String
) : (VNCData) -> h3.f_2<VNCData> {
    override fun invoke(vnc: VNCData): h3.f_2<VNCData> {
        // generatePassword runs once per invoke, and the same value goes to both updatePassword
        // and RegisterDevice2Vnc. As a result, the returned VNCData holds exactly what the API was
        // sent.
        val generatedPw = repository.generatePassword()
        return h3.f_2(
            f_2(
                g_2(
                    a_2(
                        repository.api.updatePassword(deviceId, generatedPw),
                        RegisterDevice2Vnc(
                            vnc, generatedPw
                        ),
                        1
                    )
                ),
                RegisterDevice2Retry,
                1
            )
        )
    }
}
