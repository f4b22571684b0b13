package com.melrizo.androidutils.helper

import app.core.AesDecryptor

/**
 * The AES of the auto-config payloads: AesDecryptor's, with its key from the melrizo.aesKey
 * setting. decrypt gives null when the data does not decrypt.
 */
object AesProvisioningCrypto {
    @JvmStatic
    fun decrypt(data: String): String? = AesDecryptor(null).decrypt(data)
}
