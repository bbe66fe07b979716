package com.cyvelin.auth.utils

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

internal class SecurityUtils {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /**
     * [length] random bytes as unpadded base64url, so 32 bytes give the 43 characters that a PKCE
     * code verifier needs at least.
     */
    fun randomString(length: Int): String =
        encoder.encodeToString(ByteArray(length).also { random.nextBytes(it) })

    /**
     * The PKCE S256 challenge: the unpadded base64url SHA-256 digest of the verifier.
     */
    fun getCodeChallengeFromCodeVerifier(verifier: String): String =
        encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}
