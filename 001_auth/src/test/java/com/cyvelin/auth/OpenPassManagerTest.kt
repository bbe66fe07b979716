/*
 * Tests the manager's server lookups, its token verification, its setup from manifest meta-data
 * and the token JSON round trip. Each test uses the fresh server and manager that SignInServerRule
 * provides. The verification test gets genuine tokens through the device-flow API, then hands
 * setTokensFromFlow one token for the wrong client and one signed by an unknown key.
 */
package com.cyvelin.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.cyvelin.auth.data.LogoType
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.data.logoForType
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenPassManagerTest {
    @get:Rule
    val signIn = SignInServerRule()

    private val manager: OpenPassManager
        get() = OpenPassManager.getInstance()

    @Test
    fun clientDetailsAndLoginProvidersComeFromTheServer() = runBlocking {
        val details = manager.getClientDetails("example-tv")
        assertEquals("Example TV", details.name)
        assertEquals("com.cyvelin.auth.example", details.androidPackages.single().name)
        // Fetching the PNG logo's URL checks that the server really serves it.
        assertEquals(200, browse(details.logoForType(LogoType.PNG)!!.url).first)
        assertEquals("com.cyvelin.auth.loginprovider", manager.getLoginProviderDetails().single().name)
    }

    @Test
    fun tokensThatFailVerificationMoveTheManagerToError() = runBlocking {
        val errors = mutableListOf<Throwable>()
        manager.addUserChangedListener(object : OpenPassUserChangedListener {
            override fun onUserChanged(tokens: OpenPassTokens?) = Unit
            override fun onError(error: Throwable) { errors += error }
        })
        val code = manager.apiClient.getDeviceCode("example-tv", null, null)
        // Browsing the complete URI approves the code first, so the single token call below
        // returns tokens rather than authorization_pending.
        browse(code.verificationUriComplete!!)
        val tokens = manager.apiClient.getTokenFromDeviceCode("example-tv", code.deviceCode)
        // A freshly generated key, used under the key id another-key, so verifyToken is expected
        // to find no matching key in the server's JWKS and return false.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val forged = tokens.copy(
            idTokenJWT = JWT.create().withKeyId("another-key").withIssuer(signIn.server.baseUrl)
                .withAudience("example-tv").withSubject("someone").withIssuedAt(Date())
                .withExpiresAt(Date(System.currentTimeMillis() + 60_000))
                .sign(Algorithm.RSA256(null, key.private as RSAPrivateKey))
        )

        // The genuine tokens are checked against short-lived although they were issued to
        // example-tv; the forged ones carry an unknown key. Both must throw
        // VerificationFailedException.
        for ((candidate, clientId) in listOf(tokens to "short-lived", forged to "example-tv")) {
            val failure = runCatching { manager.setTokensFromFlow(candidate, clientId, 0, 0) }
            assertTrue(failure.exceptionOrNull() is VerificationFailedException)
        }
        assertTrue(manager.state.value is OpenPassManagerState.Error)
        // Each failure calls the listener's onError once, so two failures give two errors.
        assertEquals(2, errors.size)
    }

    @Test(expected = InvalidApiUrlException::class)
    fun malformedApiUrlIsRefused() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Replaces the URL that SignInServerRule set with text that has no scheme, which
        // URLUtil.isNetworkUrl rejects.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData.putString("op_api_url", "localhost without a scheme")
        OpenPassManager.initialize(context)
    }

    @Test
    fun tokensRoundTripThroughJson() {
        val tokens = OpenPassTokens("a.b.c", "access", "Bearer", 3600)
        assertEquals(tokens, OpenPassTokens.fromJson(tokens.toJson()))
        // The test expects no decoded ID token for a.b.c, whose parts do not decode to JSON
        // claims.
        assertNull(tokens.idToken)
        // An object with only id_token lacks fields that fromJson needs, so it yields null instead
        // of throwing.
        assertNull(OpenPassTokens.fromJson(JSONObject(mapOf("id_token" to "a.b.c"))))
    }
}
