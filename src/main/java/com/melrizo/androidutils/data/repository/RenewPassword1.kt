/*
 * On each Long tick, generates a new password, sends it with the device id to updatePassword, and
 * maps the API's VNCData reply to that password.
 */
package com.melrizo.androidutils.data.repository

import com.melrizo.androidutils.data.entity.VNCData
import j3.a_2

internal class RenewPassword1(
    val repository: RemoteControlRepositoryImpl,
    val deviceId: String
) : (Long) -> a_2<VNCData, String> {
    override fun invoke(it: Long): a_2<VNCData, String> {
        // The password is generated before the call so that the identical value reaches the API
        // and RenewPassword1Password.
        val generatedPw = repository.generatePassword()
        return a_2(
            repository.api.updatePassword(deviceId, generatedPw),
            RenewPassword1Password(generatedPw),
            1
        )
    }
}
