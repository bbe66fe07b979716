/*
 * Serves the sign-in endpoints through one JDK HttpServer context. Every request goes through
 * route, which merges query-string and form-body parameters (a body value wins on a repeated
 * name), picks a handler by path, and turns any thrown exception into a 500 JSON error. The device
 * flow runs in order. /device/authorize stores a DeviceGrant keyed by its device code, and /device
 * approves the grant with the matching unexpired user code. /token polls then answer
 * expired_token, slow_down or authorization_pending, checked in that order, until the approved
 * grant is removed and its tokens are sent. The browser flow stores an AuthCode on /authorize and
 * redirects with it; /token removes that code on its first use, before it checks the client,
 * redirect URI and PKCE verifier. ID tokens are RS256-signed with the key pair made for each
 * server instance, and /jwks publishes its public half under the same key id, so a token verifies
 * only against the instance that issued it.
 */
package com.cyvelin.auth.stub

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * Stand-in for the sign-in server, so the SDK can run here: it is not the real service. It answers
 * the calls that the SDK's API client makes (device authorization and its verification page, the
 * token grants, authorize, JWKS, client details and login providers) on this machine's loopback
 * address. Clients and login providers come from a JSON data file, read on each request. Codes,
 * keys and tokens are made fresh; nothing is stored but the pending codes in memory.
 */
public class SignInServer(port: Int, private val dataFile: File) {

    private class DeviceGrant(
        val clientId: String,
        val userCode: String,
        var email: String?,
        val expiresAtMs: Long,
        val intervalMs: Long,
        var lastPollMs: Long = 0,
        var approved: Boolean = false,
    )

    private class AuthCode(
        val clientId: String,
        val redirectUri: String,
        val challenge: String,
        val loginHint: String?,
    )

    private val json = ObjectMapper()
    private val random = SecureRandom()
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val keyId = UUID.randomUUID().toString()
    private val deviceGrants = ConcurrentHashMap<String, DeviceGrant>()
    private val authCodes = ConcurrentHashMap<String, AuthCode>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The URL the SDK's API URL setting points at. */
    public val baseUrl: String
        get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            exchange.use {
                try {
                    route(it)
                } catch (e: Exception) {
                    sendError(it, 500, "server_error", e.toString())
                }
            }
        }
    }

    public fun start(): SignInServer = apply { http.start() }

    public fun stop() {
        http.stop(0)
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = parseQuery(exchange.requestURI.rawQuery) +
            parseQuery(exchange.requestBody.readBytes().decodeToString())
        when {
            path == "/device/authorize" -> deviceAuthorize(exchange, params)
            path == "/device" -> approve(exchange, params)
            path == "/token" -> token(exchange, params)
            path == "/authorize" -> authorize(exchange, params)
            path == "/jwks" -> sendJson(exchange, 200, mapOf("keys" to listOf(jwk())))
            path.startsWith("/clients/") -> clientDetails(exchange, path.removePrefix("/clients/"))
            path == "/login-providers" -> sendJson(exchange, 200, data().path("login_providers"))
            path == "/logo.png" -> send(exchange, 200, "image/png", logo())
            else -> sendError(exchange, 404, "not_found", "No such path: $path")
        }
    }

    private fun deviceAuthorize(exchange: HttpExchange, params: Map<String, String>) {
        val clientId = params["client_id"].orEmpty()
        val client = client(clientId) ?: return sendError(exchange, 400, "invalid_client", "Unknown client id")
        val expiresIn = client.path("device_code_expires_in").asLong(600)
        val interval = client.path("interval").asLong(5)
        val deviceCode = randomCode(32)
        val userCode = "%04d-%04d".format(random.nextInt(10000), random.nextInt(10000))
        deviceGrants[deviceCode] = DeviceGrant(
            clientId, userCode, params["login_hint"],
            System.currentTimeMillis() + expiresIn * 1000, interval * 1000,
        )
        val verificationUri = "${base(exchange)}/device"
        sendJson(
            exchange, 200, mapOf(
                "device_code" to deviceCode,
                "user_code" to userCode,
                "verification_uri" to verificationUri,
                "verification_uri_complete" to "$verificationUri?user_code=$userCode",
                "expires_in" to expiresIn,
                "interval" to interval,
            )
        )
    }

    /**
     * The verification page: the user's browser opens it with the user code, which approves it, and
     * the user's email when the client gave no login hint.
     */
    private fun approve(exchange: HttpExchange, params: Map<String, String>) {
        val grant = deviceGrants.values.find {
            it.userCode == params["user_code"] && it.expiresAtMs > System.currentTimeMillis()
        } ?: return sendError(exchange, 400, "invalid_request", "Unknown or expired user code")
        grant.email = grant.email ?: params["email"]
        grant.approved = true
        send(exchange, 200, "text/html", "<html><body>Signed in. You can go back to your TV.</body></html>".toByteArray())
    }

    private fun token(exchange: HttpExchange, params: Map<String, String>) {
        val clientId = params["client_id"].orEmpty()
        when (params["grant_type"]) {
            DEVICE_CODE_GRANT -> {
                val code = params["device_code"].orEmpty()
                val grant = deviceGrants[code]?.takeIf { it.clientId == clientId }
                    ?: return sendError(exchange, 400, "invalid_grant", "Unknown device code")
                val now = System.currentTimeMillis()
                val tooSoon = now - grant.lastPollMs < grant.intervalMs
                grant.lastPollMs = now
                when {
                    grant.expiresAtMs <= now -> {
                        deviceGrants.remove(code)
                        sendError(exchange, 400, "expired_token", "The device code has expired")
                    }
                    tooSoon -> sendError(exchange, 400, "slow_down", "Polled sooner than the interval")
                    !grant.approved -> sendError(exchange, 400, "authorization_pending", "Not approved yet")
                    deviceGrants.remove(code) != null -> sendTokens(exchange, clientId, grant.email)
                }
            }
            "authorization_code" -> {
                val authCode = authCodes.remove(params["code"].orEmpty())
                val verifier = params["code_verifier"].orEmpty()
                when {
                    authCode == null || authCode.clientId != clientId ->
                        sendError(exchange, 400, "invalid_grant", "Unknown code")
                    authCode.redirectUri != params["redirect_uri"] ->
                        sendError(exchange, 400, "invalid_grant", "Redirect URI does not match")
                    s256(verifier) != authCode.challenge ->
                        sendError(exchange, 400, "invalid_grant", "Code verifier does not match")
                    else -> sendTokens(exchange, clientId, authCode.loginHint)
                }
            }
            else -> sendError(exchange, 400, "unsupported_grant_type", "Unknown grant type")
        }
    }

    private fun authorize(exchange: HttpExchange, params: Map<String, String>) {
        val clientId = params["client_id"].orEmpty()
        val redirectUri = params["redirect_uri"]
        when {
            client(clientId) == null -> return sendError(exchange, 400, "invalid_client", "Unknown client id")
            redirectUri == null || params["code_challenge_method"] != "S256" || params["code_challenge"] == null ->
                return sendError(exchange, 400, "invalid_request", "redirect_uri and an S256 code_challenge are required")
        }
        val code = randomCode(32)
        authCodes[code] = AuthCode(clientId, redirectUri!!, params["code_challenge"]!!, params["login_hint"])
        val separator = if ('?' in redirectUri) '&' else '?'
        val state = URLEncoder.encode(params["state"].orEmpty(), Charsets.UTF_8)
        exchange.responseHeaders.add("Location", "$redirectUri${separator}code=$code&state=$state")
        exchange.sendResponseHeaders(302, -1)
    }

    private fun clientDetails(exchange: HttpExchange, clientId: String) {
        val client = client(clientId) ?: return sendError(exchange, 404, "invalid_client", "Unknown client id")
        sendJson(
            exchange, 200, mapOf(
                "id" to clientId,
                "name" to client.path("name").asText(),
                "application_uri" to client.path("application_uri").textValue(),
                "privacy_policy_uri" to client.path("privacy_policy_uri").textValue(),
                "android_packages" to client.path("android_packages"),
                "logos" to listOf(mapOf("type" to "png", "url" to "${base(exchange)}/logo.png")),
            )
        )
    }

    private fun sendTokens(exchange: HttpExchange, clientId: String, email: String?) {
        val now = System.currentTimeMillis()
        val idToken = JWT.create()
            .withKeyId(keyId)
            .withIssuer(base(exchange))
            .withAudience(clientId)
            .withSubject(UUID.randomUUID().toString())
            .withClaim("email", email)
            .withIssuedAt(Date(now))
            .withExpiresAt(Date(now + TOKEN_LIFETIME_S * 1000))
            .sign(Algorithm.RSA256(keyPair.public as RSAPublicKey, keyPair.private as RSAPrivateKey))
        sendJson(
            exchange, 200, mapOf(
                "access_token" to randomCode(32),
                "token_type" to "Bearer",
                "expires_in" to TOKEN_LIFETIME_S,
                "id_token" to idToken,
            )
        )
    }

    private fun jwk(): Map<String, String> {
        val key = keyPair.public as RSAPublicKey
        val b64 = Base64.getUrlEncoder().withoutPadding()
        fun unsigned(bytes: ByteArray) = if (bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
        return mapOf(
            "kty" to "RSA", "kid" to keyId, "use" to "sig", "alg" to "RS256",
            "n" to b64.encodeToString(unsigned(key.modulus.toByteArray())),
            "e" to b64.encodeToString(unsigned(key.publicExponent.toByteArray())),
        )
    }

    /** A plain placeholder logo: a solid teal disc on a transparent square. */
    private fun logo(): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color(0x00A997); fillOval(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun data(): JsonNode = json.readTree(dataFile)

    private fun client(clientId: String): JsonNode? = data().path("clients").get(clientId)

    private fun base(exchange: HttpExchange) = "http://${exchange.requestHeaders.getFirst("Host")}"

    private fun randomCode(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun parseQuery(query: String?): Map<String, String> = query.orEmpty().split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=').urlDecode() to it.substringAfter('=').urlDecode() }

    private fun String.urlDecode() = URLDecoder.decode(this, Charsets.UTF_8)

    private fun sendError(exchange: HttpExchange, status: Int, error: String, description: String) =
        sendJson(exchange, status, mapOf("error" to error, "error_description" to description))

    private fun sendJson(exchange: HttpExchange, status: Int, body: Any) =
        send(exchange, status, "application/json", json.writeValueAsBytes(body))

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    public companion object {
        private const val DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
        private const val TOKEN_LIFETIME_S = 3600L

        /** The data file beside this server's sources, relative to the project's root. */
        public const val DATA_FILE: String = "stubs/signin-server/data.json"

        /** Starts the server: `[port] [data file]`; port 0 takes a free one. */
        @JvmStatic
        public fun main(args: Array<String>) {
            val server = SignInServer(
                args.getOrNull(0)?.toInt() ?: 8080,
                File(args.getOrNull(1) ?: DATA_FILE),
            ).start()
            println("Sign-in stand-in serving ${server.baseUrl}")
        }
    }
}
