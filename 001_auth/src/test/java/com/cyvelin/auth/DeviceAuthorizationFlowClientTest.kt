/*
 * Tests the device authorization flow against the server that SignInServerRule starts for each
 * test, waiting on the flow's state flow rather than on listeners. Each test picks a client id for
 * the server behaviour it checks: example-tv is approved once its verification URI is browsed,
 * short-lived lets its code expire, and unknown-client is rejected.
 */
package com.cyvelin.auth

import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.flow.DeviceAuthorizationFlowClient
import com.cyvelin.auth.flow.DeviceAuthorizationFlowState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceAuthorizationFlowClientTest {
    @get:Rule
    val signIn = SignInServerRule()

    private val manager: OpenPassManager
        get() = OpenPassManager.getInstance()

    /**
     * Returns the first emitted state of the given type, cast to it. withTimeout throws after
     * 10,000 ms, so a state that never comes fails the test instead of hanging it.
     */
    private fun <T> DeviceAuthorizationFlowClient.await(type: Class<T>): T = runBlocking {
        withTimeout(10_000) { type.cast(state.first { type.isInstance(it) }) }
    }

    @Test
    fun approvedCodeCompletesAndSignsTheUserIn() {
        val users = mutableListOf<OpenPassTokens?>()
        manager.addUserChangedListener(object : OpenPassUserChangedListener {
            override fun onUserChanged(tokens: OpenPassTokens?) { users += tokens }
            override fun onError(error: Throwable) = Unit
        })
        val flow = DeviceAuthorizationFlowClient("example-tv", manager)
        flow.fetchDeviceCode(loginHint = "viewer@example.com")
        val code = flow.await(DeviceAuthorizationFlowState.DeviceCodeAvailable::class.java).deviceCode
        // expires_in of 600 seconds, turned into milliseconds by toDeviceCode, gives 600,000.
        assertEquals(600_000L, code.expiryDurationMs)
        // Browsing the complete verification URI approves the code, so the flow's polling can then
        // get tokens.
        assertEquals(200, browse(code.verificationUriComplete!!).first)

        val tokens = flow.await(DeviceAuthorizationFlowState.Complete::class.java).tokens!!
        assertEquals("viewer@example.com", tokens.idToken!!.email)
        // With the default constructor, the tokens also sign the user into the manager, and the
        // listener hears of it exactly once.
        assertEquals(OpenPassManagerState.SignedIn(tokens), manager.state.value)
        assertEquals(listOf(tokens), users)
    }

    @Test
    fun tokensOnlyReturnedLeaveTheManagerSignedOut() {
        // With false as the third argument, the test expects Complete to carry tokens while the
        // manager stays SignedOut.
        val flow = DeviceAuthorizationFlowClient("example-tv", manager, false)
        flow.fetchDeviceCode()
        browse(flow.await(DeviceAuthorizationFlowState.DeviceCodeAvailable::class.java).deviceCode.verificationUriComplete!!)
        assertTrue(flow.await(DeviceAuthorizationFlowState.Complete::class.java).tokens != null)
        assertEquals(OpenPassManagerState.SignedOut, manager.state.value)
    }

    @Test
    fun unapprovedCodeExpiresAndCancelCompletesWithoutTokens() {
        val flow = DeviceAuthorizationFlowClient("short-lived", manager)
        flow.fetchDeviceCode()
        // Nobody browses the code, so the test waits for short-lived's code to expire.
        flow.await(DeviceAuthorizationFlowState.DeviceCodeExpired::class.java)
        assertTrue(flow.isExpired())

        // Cancelling after expiry ends the flow in Complete with null tokens, the cancelled case.
        flow.cancel()
        assertNull(flow.await(DeviceAuthorizationFlowState.Complete::class.java).tokens)
    }

    @Test
    fun pollingTooSoonIsPendingThenSlowDown() = runBlocking {
        // Uses the API client directly to poll twice in a row without approval. The first poll
        // must give authorization_pending, and the immediate second one slow_down.
        val code = manager.apiClient.getDeviceCode("example-tv", null, null)
        val errors = List(2) {
            runCatching { manager.apiClient.getTokenFromDeviceCode("example-tv", code.deviceCode) }.exceptionOrNull()
        }
        assertTrue(errors[0] is AuthorizationPendingException)
        assertTrue(errors[1] is SlowDownException)
    }

    @Test
    fun serverErrorBodyEndsTheFlowInError() {
        val flow = DeviceAuthorizationFlowClient("unknown-client", manager)
        flow.fetchDeviceCode()
        // The server's OAuth error body reaches the flow's Error state as a ResponseErrorException
        // named invalid_client.
        val error = flow.await(DeviceAuthorizationFlowState.Error::class.java).error as ResponseErrorException
        assertEquals("invalid_client", error.name)
    }
}
