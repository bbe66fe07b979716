package com.cyvelin.auth.data

import com.cyvelin.auth.InternalOpenPassApi
import org.json.JSONObject

/**
 * Representation of the tokens granted by the OpenPass Authorization Server.
 *
 * @param idTokenJWT ID token as a JWS Compact string that can be used to retrieve additional
 * information
 * @param accessToken a unique token that can be exchanged with the OpenPass Service in order to
 * retrieve the raw PII data
 * @param tokenType should be "Bearer"
 * @param expiresIn the number of seconds before the tokens expire
 */
data class OpenPassTokens(
  val idTokenJWT: String,
  val accessToken: String,
  val tokenType: String,
  val expiresIn: Long
) {
  /**
   * Parsed once at construction and null for a malformed JWT, without verification. Being a body
   * property, it is excluded from equals, hashCode and copy parameters.
   */
  val idToken: IDToken? = IDToken.fromJWTToken(idTokenJWT)

  /**
   * Convert the responses from the OpenPass Authorization Server as a [JSONObject].
   *
   * @return OpenPass tokens response as a [JSONObject]
   */
  @InternalOpenPassApi
  fun toJson(): JSONObject {
    // These keys match those read by fromJson, so a round trip rebuilds an equal object.
    return JSONObject(
      mapOf(
        "id_token" to idTokenJWT,
        "access_token" to accessToken,
        "token_type" to tokenType,
        "expires_in" to expiresIn
      )
    )
  }

  companion object {
    /**
     * Convert a [JSONObject] into an [OpenPassTokens].
     *
     * @return an [OpenPassTokens] created from the data in [json]
     */

    @InternalOpenPassApi
    fun fromJson(json: JSONObject): OpenPassTokens? {
      // Any absent field makes the whole result null, never a partial object.
      val idTokenJWT = json.opt("id_token")?.toString() ?: return null
      val accessToken = json.opt("access_token")?.toString() ?: return null
      val tokenType = json.opt("token_type")?.toString() ?: return null
      // Accepts a number or numeric string, e.g. 3600 or "3600". Anything else yields null.
      val expiresIn = json.opt("expires_in")?.toString()?.toLongOrNull() ?: return null

      return OpenPassTokens(idTokenJWT, accessToken, tokenType, expiresIn)
    }
  }
}
