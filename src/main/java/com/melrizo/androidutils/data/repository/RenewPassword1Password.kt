/*
 * Discards the VNCData reply and returns the password captured at construction.
 */
package com.melrizo.androidutils.data.repository

import com.melrizo.androidutils.data.entity.VNCData

internal class RenewPassword1Password(
    private val password: String
) : (VNCData) -> String {
    override fun invoke(vnc: VNCData): String {
        return password
    }
}
