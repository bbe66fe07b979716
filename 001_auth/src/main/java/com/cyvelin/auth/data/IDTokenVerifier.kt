/*
 * Checks an ID token against a JSON Web Key Set: the key whose id matches the token header's key
 * id backs an RS256 verifier that also requires the given issuer, audience and leeways. Any
 * exception is logged and rethrown as VerificationFailedException.
 */
package com.cyvelin.auth.data

import com.auth0.jwk.Jwk
import com.auth0.jwt.JWT
import com.cyvelin.auth.VerificationFailedException
import com.cyvelin.auth.extensions.decodeJsonToMap
import com.cyvelin.auth.utils.Logger
import org.json.JSONObject
import java.security.interfaces.RSAKey
import com.auth0.jwt.algorithms.Algorithm

internal class IDTokenVerifier {
  fun verify(
    jwt: String,
    jwks: String,
    tokenIssuer: String,
    clientId: String,
    expiresAtLeeway: Long,
    issuedAtLeeway: Long,
    logger: Logger? = null
  ): Boolean {
    return try {
      val decoded = JWT.decode(jwt)
      val keys = JSONObject(jwks).getJSONArray("keys")
      // Returns false, not an exception, when no key in the set has the token's key id.
      val jwk = (0 until keys.length())
        .asSequence()
        .map { (keys.get(it) as JSONObject).toString() }
        .map { Jwk.fromValues(it.decodeJsonToMap()) }
        .find { decoded.keyId == it.id } ?: return false

      // A non-RSA key fails this cast and surfaces as VerificationFailedException.
      val algorithm = Algorithm.RSA256(jwk.publicKey as RSAKey)
      val verifier = JWT
        .require(algorithm)
        .withIssuer(tokenIssuer)
        .withAudience(clientId)
        .acceptExpiresAt(expiresAtLeeway)
        .acceptIssuedAt(issuedAtLeeway)
        .build()

      verifier.verify(decoded) != null
    } catch (ex: Exception) {
      logger?.e(TAG, ex) { "Error verifying ID token" }
      throw VerificationFailedException(VERIFICATION_FAILED_MESSAGE, ex)
    }
  }

  private companion object {
    const val VERIFICATION_FAILED_MESSAGE = "OpenPass token failed verification"
    const val TAG = "IDTokenVerifier"
  }
}
