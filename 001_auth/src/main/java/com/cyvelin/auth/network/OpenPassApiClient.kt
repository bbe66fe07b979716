/*
 * Sends the SDK's HTTP calls to the sign-in server and turns their JSON answers into the SDK's
 * data types. Each public method builds a path and, for POSTs, a form. It passes them to call,
 * which runs on the IO dispatcher, adds the SDK name and version headers and returns the body of a
 * 2xx answer. read then parses that body in two steps, so malformed JSON and JSON with missing
 * fields raise different exceptions. Non-2xx answers become exceptions through errorFor, and I/O
 * failures are wrapped in OpenPassException.
 */
package com.cyvelin.auth.network

import com.cyvelin.auth.AuthorizationPendingException
import com.cyvelin.auth.ExpiredTokenException
import com.cyvelin.auth.InvalidResponseException
import com.cyvelin.auth.OpenPass
import com.cyvelin.auth.OpenPassException
import com.cyvelin.auth.RequestFailureException
import com.cyvelin.auth.ResponseErrorException
import com.cyvelin.auth.ResponseParsingException
import com.cyvelin.auth.SlowDownException
import com.cyvelin.auth.data.ClientDetails
import com.cyvelin.auth.data.ClientLogo
import com.cyvelin.auth.data.IDTokenVerifier
import com.cyvelin.auth.data.LogoType
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.data.PackageDetails
import com.cyvelin.auth.network.data.DeviceCodeResponse
import com.cyvelin.auth.utils.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client of the sign-in server's API at [apiBaseUrl], which is also the issuer of its ID tokens.
 */
internal class OpenPassApiClient(apiBaseUrl: String, private val logger: Logger) {

    /**
     * Trailing slashes are trimmed so that appending a path such as /token gives exactly one
     * slash, even when the configured base ends in one or more.
     */
    val apiBaseUrl: String = apiBaseUrl.trimEnd('/')

    /**
     * Sent as request headers on every call, and handed out by getBaseHeadersAsParams for requests
     * that the browser makes.
     */
    private val baseHeaders = mapOf(
        HEADER_SDK_NAME to SDK_NAME,
        HEADER_SDK_VERSION to OpenPass.version,
    )

    /**
     * The headers sent with each API call, for the calls that the browser makes instead.
     */
    fun getBaseHeadersAsParams(): Map<String, String> = baseHeaders

    suspend fun getDeviceCode(
        clientId: String,
        loginHint: String?,
        disableLoginHintEditing: Boolean?,
    ): DeviceCodeResponse {
        // client_id and scope are always present. The two hint fields are added only when
        // non-null, so a null omits the field instead of sending an empty value.
        val form = mutableMapOf("client_id" to clientId, "scope" to SCOPE)
        loginHint?.let { form["login_hint"] = it }
        disableLoginHintEditing?.let { form["disable_login_hint_editing"] = it.toString() }
        // getString throws JSONException for a missing required field, which read turns into
        // InvalidResponseException. verification_uri_complete and interval are optional and become
        // null.
        return read(call(DEVICE_AUTHORIZATION_PATH, form), ::JSONObject) { json ->
            DeviceCodeResponse(
                json.getString("device_code"),
                json.getString("user_code"),
                json.getString("verification_uri"),
                json.stringOrNull("verification_uri_complete"),
                json.getLong("expires_in"),
                if (json.has("interval")) json.getLong("interval") else null,
            )
        }
    }

    /**
     * Polls with the device code grant. While the code is not yet approved, the server's OAuth
     * error surfaces through errorFor as AuthorizationPendingException or SlowDownException.
     */
    suspend fun getTokenFromDeviceCode(clientId: String, deviceCode: String): OpenPassTokens =
        getTokens(mapOf("grant_type" to DEVICE_CODE_GRANT, "client_id" to clientId, "device_code" to deviceCode))

    /**
     * Exchanges the browser sign-in's code for tokens, sending the PKCE verifier whose S256
     * challenge went into the authorize URL.
     */
    suspend fun getTokenFromAuthCode(
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String,
    ): OpenPassTokens = getTokens(
        mapOf(
            "grant_type" to AUTHORIZATION_CODE_GRANT,
            "client_id" to clientId,
            "code" to code,
            "code_verifier" to codeVerifier,
            "redirect_uri" to redirectUri,
        )
    )

    /**
     * Verifies the ID token of [tokens] against the server's JWKS, issuer and [clientId]. False
     * when no key has the token's key id; a token that fails throws VerificationFailedException.
     */
    suspend fun verifyToken(
        tokens: OpenPassTokens,
        clientId: String,
        expiresAtLeeway: Long,
        issuedAtLeeway: Long,
    ): Boolean = IDTokenVerifier().verify(
        tokens.idTokenJWT,
        call(JWKS_PATH),
        apiBaseUrl,
        clientId,
        expiresAtLeeway,
        issuedAtLeeway,
        logger,
    )

    /**
     * The id is URL-encoded so that characters such as a slash or space stay inside the one path
     * segment after /clients/. Missing android_packages or logos give empty lists, and logos for
     * which forFileType gives null are dropped.
     */
    suspend fun getClientDetails(clientId: String): ClientDetails =
        read(call(CLIENT_DETAILS_PATH + URLEncoder.encode(clientId, "UTF-8")), ::JSONObject) { json ->
            ClientDetails(
                json.getString("id"),
                json.getString("name"),
                json.stringOrNull("application_uri"),
                json.stringOrNull("privacy_policy_uri"),
                json.optJSONArray("android_packages").toPackageDetails(),
                json.optJSONArray("logos").objects().mapNotNull { logo ->
                    LogoType.forFileType(logo.getString("type"))?.let { ClientLogo(it, logo.getString("url")) }
                },
            )
        }

    /**
     * This endpoint answers with a JSON array, so read gets JSONArray's constructor instead of
     * JSONObject's.
     */
    suspend fun getLoginProviderDetails(): List<PackageDetails> =
        read(call(LOGIN_PROVIDERS_PATH), ::JSONArray) { it.toPackageDetails() }

    /**
     * A body that fromJson cannot turn into tokens (null) is reported as InvalidResponseException,
     * the same as a missing field.
     */
    private suspend fun getTokens(form: Map<String, String>): OpenPassTokens =
        read(call(TOKEN_PATH, form), ::JSONObject) { OpenPassTokens.fromJson(it) ?: throw InvalidResponseException() }

    /**
     * Reads a response [body] as [json] (an object or an array), then with [parser]: a body that is
     * not that JSON throws ResponseParsingException, one without the fields that it needs
     * InvalidResponseException.
     */
    private fun <J, T> read(body: String, json: (String) -> J, parser: (J) -> T): T {
        // First step: only text that is not JSON of the expected kind fails here, such as an HTML
        // page, or an array where an object was expected.
        val parsed = try {
            json(body)
        } catch (e: JSONException) {
            throw ResponseParsingException()
        }
        // Second step: a JSONException here means the JSON parsed but lacked or mistyped a field
        // that parser reads. Other exceptions pass through unchanged.
        return try {
            parser(parsed)
        } catch (e: JSONException) {
            throw InvalidResponseException()
        }
    }

    /**
     * Calls [path] of the API, a POST of [form] when given, and returns the body of a 2xx answer.
     */
    private suspend fun call(path: String, form: Map<String, String>? = null): String =
        withContext(Dispatchers.IO) {
            val connection = URL(apiBaseUrl + path).openConnection() as HttpURLConnection
            try {
                // Headers have to be set before the body is written or the status is read, because
                // the request is sent at that point.
                baseHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // A form makes the call a POST. Without one it stays a GET, the HttpURLConnection
                // default.
                if (form != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Each name and value is form-encoded, so the device grant's colons become
                    // %3A. The pairs are then joined with &.
                    connection.outputStream.use { output ->
                        output.write(
                            form.entries.joinToString("&") { (name, value) ->
                                "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                            }.toByteArray()
                        )
                    }
                }
                // Reading responseCode sends the request if it is not sent yet, and waits for the
                // status.
                val status = connection.responseCode
                // HttpURLConnection throws when inputStream is read for a status of 400 or more,
                // so those bodies come from errorStream, which may be null.
                val stream = if (status < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
                // A null stream or an empty body gives an empty string, which errorFor turns into
                // a plain RequestFailureException.
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Statuses below 400 that are outside 2xx, such as 1xx or 3xx codes, also end here
                // as errors.
                if (status !in 200..299) {
                    throw errorFor(status, body)
                }
                body
            } catch (e: IOException) {
                // Connection and stream failures are logged with the path, then rethrown as
                // OpenPassException carrying the cause.
                logger.e(TAG, e) { "Request to $path failed" }
                throw OpenPassException(e.message, e)
            } finally {
                // Runs on success, HTTP error and I/O failure alike; the body is already in memory
                // by then.
                connection.disconnect()
            }
        }

    /**
     * An OAuth error body gives its own exception type; any other failure only its status code.
     */
    private fun errorFor(status: Int, body: String): OpenPassException {
        // A body that is not a JSON object, including an empty one, gives null here instead of
        // throwing.
        val json = runCatching { JSONObject(body) }.getOrNull()
        // Without an error field, for example a 500 with an HTML body, only the status is kept:
        // RequestFailureException(500).
        val error = json?.stringOrNull("error") ?: return RequestFailureException(status)
        val description = json.stringOrNull("error_description")
        // The three device-flow errors each get a type of their own. Any other name, such as
        // invalid_client, becomes ResponseErrorException with its description and error_uri.
        return when (error) {
            "authorization_pending" -> AuthorizationPendingException(error, description)
            "slow_down" -> SlowDownException(error, description)
            "expired_token" -> ExpiredTokenException(error, description)
            else -> ResponseErrorException(error, description, json.stringOrNull("error_uri"))
        }
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either gives null
     * rather than a JSONException or the text "null".
     */
    private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    /**
     * A null array, which optJSONArray gives for a missing field, yields an empty list. An element
     * that is not an object throws JSONException.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun JSONArray?.toPackageDetails(): List<PackageDetails> = objects().map { item ->
        val signatures = item.optJSONArray("signatures")
        // A package without a signatures array gets an empty list. The !! is reached only when the
        // size is above 0, which needs signatures to be non-null.
        PackageDetails(item.getString("name"), List(signatures?.length() ?: 0) { signatures!!.getString(it) })
    }

    private companion object {
        const val TAG = "OpenPassApiClient"
        const val SCOPE = "openid"
        const val SDK_NAME = "android"
        const val HEADER_SDK_NAME = "sdk_name"
        const val HEADER_SDK_VERSION = "sdk_version"
        const val DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
        const val AUTHORIZATION_CODE_GRANT = "authorization_code"
        const val DEVICE_AUTHORIZATION_PATH = "/device/authorize"
        const val TOKEN_PATH = "/token"
        const val JWKS_PATH = "/jwks"
        const val CLIENT_DETAILS_PATH = "/clients/"
        const val LOGIN_PROVIDERS_PATH = "/login-providers"
    }
}
