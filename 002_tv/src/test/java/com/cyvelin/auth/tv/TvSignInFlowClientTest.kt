/*
 * Checks TvSignInFlowClient as a host app uses it, with a Robolectric ComponentActivity as the
 * host. The flow is made and given a listener before the host starts. launchSignIn starts an
 * activity for result, and the test feeds back the result that the activity would return. Listener
 * events are recorded as strings so the order of callbacks can be checked. Other tests install a
 * fake login-provider package, whose ContentProvider names the activity to launch, and check when
 * its signature makes it trusted.
 */
package com.cyvelin.auth.tv

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.OpenPassManagerState
import com.cyvelin.auth.browse
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.flow.DeviceAuthorizationFlowClient
import com.cyvelin.auth.flow.DeviceAuthorizationFlowState
import com.cyvelin.auth.SignInServerRule
import com.cyvelin.auth.tv.flow.TvSignInFlowClient
import com.cyvelin.auth.tv.flow.TvSignInFlowListener
import com.cyvelin.auth.tv.flow.TvSignInFlowState
import com.cyvelin.auth.tv.flow.newSignInFlow
import com.cyvelin.auth.tv.provider.LoginProvider
import com.cyvelin.auth.tv.provider.LoginProviderContract
import com.cyvelin.auth.tv.ui.TvAuthActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TvSignInFlowClientTest {
    @get:Rule
    val signIn = SignInServerRule()

    /**
     * The host is only created here, so the flow is made while the host is in the CREATED state.
     */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
    /**
     * The listener fills this list in callback order, and the list is compared as a whole.
     */
    private val events = mutableListOf<String>()

    /** The flow as a host app makes it: before its activity starts. */
    private fun newFlow(): TvSignInFlowClient = host.get().newSignInFlow("example-tv", OpenPassManager.getInstance()).also {
        it.onTvSignInFlowChangedListener = object : TvSignInFlowListener {
            override fun onComplete() { events += "complete" }
            override fun onError(error: Throwable) { events += "error: ${error.message}" }
        }
        host.start().resume()
    }

    /**
     * Blocks the test thread on the flow's state until a value of the given class is emitted. It
     * throws TimeoutCancellationException after ten seconds.
     */
    private fun TvSignInFlowClient.await(type: Class<out TvSignInFlowState>) = runBlocking {
        withTimeout(10_000) { state.first { type.isInstance(it) } }
    }

    /** Launches the flow and answers the activity that it started, as Android would. */
    private fun TvSignInFlowClient.launchAndAnswer(resultCode: Int, data: Intent): Intent {
        // The flow is expected to reach Launched once it has asked the host to start an activity.
        launchSignIn(host.get())
        await(TvSignInFlowState.Launched::class.java)
        // Runs queued main-looper work so that the start request is recorded before the shadow is
        // asked for it.
        ShadowLooper.idleMainLooper()
        // nextStartedActivityForResult removes the request from the shadow's queue, so each launch
        // is answered only once.
        val started = shadowOf(host.get()).nextStartedActivityForResult
        // Delivers the code and data to the host as if the started activity had finished. The
        // intent must be the one that was started.
        shadowOf(host.get()).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    @Test
    fun closedScreenCompletesAndAnErrorResultIsAnError() {
        val flow = newFlow()
        // A cancelled screen counts as completion for the flow, not as an error.
        val intent = flow.launchAndAnswer(Activity.RESULT_CANCELED, Intent())
        assertEquals(TvAuthActivity::class.java.name, intent.component!!.className)
        assertEquals("example-tv", intent.getStringExtra(TvAuthActivity.KEY_CLIENT_ID))
        flow.await(TvSignInFlowState.Complete::class.java)

        // The same flow is launched again. RESULT_ERROR reports the message from RESULT_ERROR_KEY
        // through onError.
        flow.launchAndAnswer(TvAuthActivity.RESULT_ERROR, Intent().putExtra(TvAuthActivity.RESULT_ERROR_KEY, "broken"))
        flow.await(TvSignInFlowState.Error::class.java)
        assertEquals(listOf("complete", "error: broken"), events)
    }

    @Test
    fun trustedLoginProviderAppSignsIn() {
        // With a signature the test treats as trusted, the flow launches the provider's activity
        // instead of TvAuthActivity.
        installProvider(TRUSTED_SIGNATURE)
        val flow = newFlow()
        assertTrue(flow.isLoginProviderAvailable(host.get()))

        // The answer carries tokens really issued by the server, so the manager can sign in with
        // them.
        val intent = flow.launchAndAnswer(
            TvAuthActivity.RESULT_OK,
            Intent().putExtra(TvAuthActivity.RESULT_TOKENS_KEY, providerTokens().toJson().toString()),
        )
        assertEquals(ComponentName(PROVIDER_PACKAGE, PROVIDER_ACTIVITY), intent.component)
        assertEquals("example-tv", intent.getStringExtra(TvAuthActivity.KEY_CLIENT_ID))
        flow.await(TvSignInFlowState.Complete::class.java)
        assertTrue(OpenPassManager.getInstance().state.value is OpenPassManagerState.SignedIn)
    }

    /** Tokens that the provider app got from the server for the client. */
    private fun providerTokens(): OpenPassTokens {
        // A separate device-authorization client plays the provider app's own sign-in against the
        // server.
        val device = DeviceAuthorizationFlowClient("example-tv", OpenPassManager.getInstance(), false)
        device.fetchDeviceCode()
        return runBlocking {
            withTimeout(10_000) {
                val code = device.state.first { it is DeviceAuthorizationFlowState.DeviceCodeAvailable }
                // Opening the complete verification address approves the code. The client's
                // polling then reaches Complete with tokens.
                browse((code as DeviceAuthorizationFlowState.DeviceCodeAvailable).deviceCode.verificationUriComplete!!)
                (device.state.first { it is DeviceAuthorizationFlowState.Complete } as DeviceAuthorizationFlowState.Complete).tokens!!
            }
        }
    }

    @Test
    fun providerIsTrustedOnlyWithAListedSignatureAndLaunchesOnlyItsOwnPackage() = runBlocking {
        // This signature is expected to make isTrusted return false.
        installProvider("0a0b0c0d")
        val provider = LoginProvider({ OpenPassManager.getInstance().getLoginProviderDetails() })
        assertTrue(provider.isAvailable(host.get()))
        assertFalse(provider.isTrusted(host.get()))

        // The provider now names a package other than its own, and login must then return null
        // instead of launching anything.
        FakeLoginProvider.targetPackage = "com.example.elsewhere"
        assertNull(provider.login(host.get(), "example-tv"))
    }

    private fun installProvider(signature: String) {
        // The companion field is shared across instances, so each install sets it again before
        // use.
        FakeLoginProvider.targetPackage = PROVIDER_PACKAGE
        val info = ProviderInfo().apply {
            authority = LoginProviderContract.AUTHORITY
            packageName = PROVIDER_PACKAGE
            name = FakeLoginProvider::class.java.name
        }
        // Registers the package, its provider entry and a single signing signature with the shadow
        // package manager.
        shadowOf(host.get().packageManager).installPackage(PackageInfo().apply {
            packageName = PROVIDER_PACKAGE
            providers = arrayOf(info)
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }
        })
        // Creates the provider and attaches it under the contract's authority, so queries on that
        // authority reach it.
        Robolectric.buildContentProvider(FakeLoginProvider::class.java).create(info)
    }

    /** The content provider of a login-provider app: names the activity that signs in. */
    class FakeLoginProvider : ContentProvider() {
        /**
         * Returns an empty cursor whose extras name the target package and activity. Every URI and
         * argument gets the same answer.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf()).apply {
                extras = Bundle().apply {
                    putString(LoginProviderContract.TARGET_PACKAGE_NAME_KEY, targetPackage)
                    putString(LoginProviderContract.TARGET_ACTIVITY_NAME_KEY, PROVIDER_ACTIVITY)
                }
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            /**
             * Mutable and static so a test can make the provider name a foreign package.
             */
            var targetPackage: String = PROVIDER_PACKAGE
        }
    }

    private companion object {
        const val PROVIDER_PACKAGE = "com.cyvelin.auth.loginprovider"
        const val PROVIDER_ACTIVITY = "com.cyvelin.auth.loginprovider.LoginActivity"
        /** The signature whose SHA-256 hash the stand-in server's data file lists. */
        const val TRUSTED_SIGNATURE = "01020304"
    }
}
