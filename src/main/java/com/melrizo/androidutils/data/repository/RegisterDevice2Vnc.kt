/*
 * Writes the stored password into the captured VNCData and returns that same object. Whatever
 * argument it is called with is ignored.
 */
package com.melrizo.androidutils.data.repository

import com.melrizo.androidutils.data.entity.VNCData

internal class RegisterDevice2Vnc(
    val vnc: VNCData,
    val password: String
) : (VNCData) -> VNCData {
    override fun invoke(it: VNCData): VNCData {
        vnc.accessPassword = password
        return vnc
    }
}
