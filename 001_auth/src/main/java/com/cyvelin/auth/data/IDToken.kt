package com.cyvelin.auth.data

import com.cyvelin.auth.extensions.decodeJWTComponent

/**
 * Holder class used for data in [com.cyvelin.auth.data.OpenPassTokens].
 *
 * @param issuerIdentifier not null
 * @param subjectIdentifier: not null
 * @param audience: not null
 * @param expirationTime: not null
 * @param issuedTime: not null
 * @param email: nullable
 */
data class IDToken(
  val issuerIdentifier: String,
  val subjectIdentifier: String,
  val audience: String,
  val expirationTime: Long,
  val issuedTime: Long,
  val email: String? = null
) {
  companion object {
    // A JWT consists of header, payload and signature
    private const val JWT_COMPONENT_COUNT = 3

    /**
     * Returns null if the string is not three dot-separated parts, the payload fails to decode, or
     * any claim other than email is missing. exp and iat must parse as Long. The signature is not
     * checked here.
     */
    fun fromJWTToken(idTokenJWT: String): IDToken? {
      val components = idTokenJWT.split(".")
      if (components.size != JWT_COMPONENT_COUNT) return null

      return components[1].decodeJWTComponent()?.let { payload ->
        val issuerIdentifier = payload["iss"]?.toString() ?: return null
        val subjectIdentifier = payload["sub"]?.toString() ?: return null
        val audience = payload["aud"]?.toString() ?: return null
        val expirationTime = payload["exp"]?.toString()?.toLongOrNull()
          ?: return null
        val issuedTime = payload["iat"]?.toString()?.toLongOrNull() ?: return null

        // Email is cast rather than converted, so it must be a string or absent.
        IDToken(
          issuerIdentifier,
          subjectIdentifier,
          audience,
          expirationTime,
          issuedTime,
          payload["email"] as String?
        )
      }
    }
  }
}
