/*
 * Builds a KeyMaterial, a private key plus its X.509 chain, from either a PKCS#12 store or
 * separate certificate and key blobs. Both entry points use runCatching, so any exception,
 * including a failed require, comes back as a failed Result instead of being thrown.
 * autoDetectPemDer strips PEM armour from the key with pemBody. parseKey then decodes it as plain
 * or password-encrypted PKCS#8, using the algorithm of the first certificate's public key.
 */
package com.melrizo.androidutils.helper

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.EncryptedPrivateKeyInfo
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Turns client certificate blobs (PKCS#12, or X.509 plus a PKCS#8 key, PEM or DER) into key material. */
object CertConverter {

    class KeyMaterial(val privateKey: PrivateKey, val chain: Array<X509Certificate>)

    fun pkcs12ToKeyMaterial(p12: ByteArray, password: String?): Result<KeyMaterial> = runCatching {
        val pw = (password ?: "").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { load(ByteArrayInputStream(p12), pw) }
        /**
         * Takes the first alias that holds a key; if there is none, first throws and the Result
         * fails.
         */
        val alias = ks.aliases().toList().first { ks.isKeyEntry(it) }
        val chain = ks.getCertificateChain(alias).map { it as X509Certificate }
        /**
         * The entry's key is read with the same password as the store.
         */
        KeyMaterial(ks.getKey(alias, pw) as PrivateKey, chain.toTypedArray())
    }

    /** The certificate blob may hold the whole chain, leaf first; the key may be encrypted PKCS#8. */
    fun autoDetectPemDer(cert: ByteArray, key: ByteArray, password: String?): Result<KeyMaterial> = runCatching {
        val chain = CertificateFactory.getInstance("X.509")
            .generateCertificates(ByteArrayInputStream(cert)).map { it as X509Certificate }
        require(chain.isNotEmpty()) { "no certificate" }
        KeyMaterial(parseKey(pemBody(key), password, chain[0].publicKey.algorithm), chain.toTypedArray())
    }

    private fun parseKey(der: ByteArray, password: String?, algorithm: String): PrivateKey {
        // A null or empty password means the key is read as unencrypted PKCS#8.
        val spec = if (password.isNullOrEmpty()) {
            PKCS8EncodedKeySpec(der)
        } else {
            val info = EncryptedPrivateKeyInfo(der)
            val secret = SecretKeyFactory.getInstance(info.algName).generateSecret(PBEKeySpec(password.toCharArray()))
            info.getKeySpec(secret)
        }
        return KeyFactory.getInstance(algorithm).generatePrivate(spec)
    }

    // PEM is detected by its armour; anything else is taken as DER.
    private fun pemBody(blob: ByteArray): ByteArray {
        val text = String(blob, Charsets.US_ASCII)
        if (!text.contains("-----BEGIN")) return blob
        // Keeps the Base64 between the closing dashes of the BEGIN line and the END marker; the
        // MIME decoder skips the line breaks.
        val body = text.substringAfter("-----BEGIN").substringAfter("-----").substringBefore("-----END")
        return Base64.getMimeDecoder().decode(body.trim())
    }
}
