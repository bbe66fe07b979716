package com.cyvelin.auth.extensions

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes one base64url part of a JWT into its JSON claims, or null when it is not that.
 */
internal fun String.decodeJWTComponent(): Map<String, Any?>? =
    runCatching { String(Base64.getUrlDecoder().decode(this), Charsets.UTF_8).decodeJsonToMap() }.getOrNull()

/**
 * Decodes a JSON object into a map, with nested objects as maps and arrays as lists.
 */
internal fun String.decodeJsonToMap(): Map<String, Any?> = JSONObject(this).toMap()

private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { unwrap(get(it)) }

private fun unwrap(value: Any?): Any? = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
