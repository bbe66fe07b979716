/*
 * Tests the browser sign-in flow end to end under Robolectric. A browser app is registered in the
 * shadow package manager, the authorize URL the flow launches is fetched as a browser would, and
 * the redirect that comes back is handed to the flow. Further tests cover a redirect with a
 * mismatched state and two launch preconditions.
 */
package com.cyvelin.auth

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService
import androidx.test.core.app.ApplicationProvider
import com.cyvelin.auth.flow.WebSignInFlowClient
import com.cyvelin.auth.flow.WebSignInFlowState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSignInFlowClientTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val signIn = SignInServerRule()

    private lateinit var flow: WebSignInFlowClient

    @Before
    fun setUp() {
        // A new flow for each test, built after the rule has initialized the manager, so
        // getInstance does not throw.
        flow = WebSignInFlowClient("example-tv", OpenPassManager.getInstance())
    }

    /** A browser app that serves Custom Tabs. */
    private fun installBrowser() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        val tabs = ComponentName("org.example.browser", "org.example.browser.Tabs")
        shadowOf(context.packageManager).apply {
            // The activity handles browsable http views, which hasBrowserAppInstalled queries for.
            // The service answers the Custom Tabs connection action.
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
            })
            addServiceIfNotPresent(tabs)
            addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        }
    }

    private fun launchAndAuthorize(): Uri {
        installBrowser()
        flow.launchSignIn(context, "viewer@example.com")
        // The flow starts an activity whose data is the authorize URL; Robolectric records the
        // intent instead of opening anything.
        val authorizeUrl = shadowOf(context).nextStartedActivity.data!!
        assertEquals("S256", authorizeUrl.getQueryParameter("code_challenge_method"))
        val (status, redirect) = browse(authorizeUrl.toString())
        // The test expects the server to answer the authorize request with a 302 to the app's
        // redirect URI.
        assertEquals(302, status)
        assertTrue(redirect!!.startsWith("com.cyvelin.auth.test://signed-in?"))
        return Uri.parse(redirect)
    }

    @Test
    fun redirectFromTheBrowserSignsTheUserIn() = runBlocking {
        // join waits for the work that checkSignIn starts, so the flow and manager states can be
        // checked right after.
        flow.checkSignIn(Intent(Intent.ACTION_VIEW, launchAndAuthorize())).join()

        assertTrue(flow.isComplete)
        val signedIn = OpenPassManager.getInstance().state.value as OpenPassManagerState.SignedIn
        assertEquals("viewer@example.com", signedIn.tokens.idToken!!.email)
    }

    @Test
    fun redirectWithAnotherStateIsAnError() = runBlocking {
        // Keeps the real redirect URI but replaces its query with a made-up code and a state the
        // flow never sent.
        val redirect = launchAndAuthorize().buildUpon().clearQuery()
            .appendQueryParameter("code", "unused").appendQueryParameter("state", "another").build()
        flow.checkSignIn(Intent(Intent.ACTION_VIEW, redirect)).join()

        assertTrue(flow.state.first() is WebSignInFlowState.Error)
        // The flow must end in Error, and the manager must stay SignedOut.
        assertEquals(OpenPassManagerState.SignedOut, OpenPassManager.getInstance().state.value)
    }

    @Test(expected = BrowserUnavailableException::class)
    fun noBrowserCannotLaunch() {
        // installBrowser is not called, so no activity can open a web page and the launch throws.
        flow.launchSignIn(context)
    }

    @Test(expected = IllegalConfigurationException::class)
    fun disablingHintEditingNeedsAHint() {
        installBrowser()
        // Asking to disable hint editing while giving no hint is refused as a configuration error.
        flow.launchSignIn(context, null, true)
    }
}
