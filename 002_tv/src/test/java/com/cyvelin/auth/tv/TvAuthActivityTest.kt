/*
 * Drives TvAuthActivity end to end against the server held by SignInServerRule. Each test launches
 * the screen for result with a client id, waits for texts in the Compose tree, and then acts as
 * the user or the user's browser. It finally checks the result code and extras the activity
 * finishes with. The three client ids lead to a sign-in, an expiring code and an unknown client.
 */
package com.cyvelin.auth.tv

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.OpenPassManagerState
import com.cyvelin.auth.browse
import com.cyvelin.auth.SignInServerRule
import com.cyvelin.auth.tv.ui.TvAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvAuthActivityTest {
    /**
     * This rule is empty because the activity sets its own content. It only gives access to the
     * Compose tree and to waitUntil.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val signIn = SignInServerRule()

    private fun launch(clientId: String): ActivityScenario<TvAuthActivity> = ActivityScenario.launchActivityForResult(
        Intent(ApplicationProvider.getApplicationContext(), TvAuthActivity::class.java)
            .putExtra(TvAuthActivity.KEY_CLIENT_ID, clientId)
    )

    /**
     * Waits up to ten seconds for any node whose text contains the given text. waitUntil fails the
     * test otherwise.
     */
    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The user code on the screen. */
    private fun awaitUserCode(): String {
        // Matches nodes that have a text line made of exactly two groups of four digits, such as
        // 7833-2263.
        val userCode = SemanticsMatcher("user code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(USER_CODE) }
        }
        compose.waitUntil(10_000) { compose.onAllNodes(userCode).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(userCode).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
    }

    private fun ActivityScenario<*>.awaitResult(): Instrumentation.ActivityResult {
        // A destroyed activity makes onActivity throw, and runCatching swallows that, leaving
        // finishing true. The wait therefore ends once the activity is finishing or gone.
        compose.waitUntil(10_000) {
            var finishing = true
            runCatching { onActivity { finishing = it.isFinishing } }
            finishing
        }
        return result
    }

    @Test
    fun approvingTheShownCodeSignsInAndFinishes() {
        val scenario = launch("example-tv")
        awaitText("Log in to Example TV")
        // The scheme is dropped because the screen shows only host, port and path.
        val address = signIn.server.baseUrl.removePrefix("http://") + "/device"
        compose.onNodeWithText("On a computer, go to $address").assertExists()

        // Plays the user's browser: opening the verification address with the shown code approves
        // it, and the test expects status 200.
        assertEquals(200, browse("http://$address?user_code=${awaitUserCode()}").first)

        val result = scenario.awaitResult()
        // The cast fails the test unless the manager reached SignedIn. Its tokens must equal, as
        // JSON text, the tokens the activity returned.
        val signedIn = OpenPassManager.getInstance().state.value as OpenPassManagerState.SignedIn
        assertEquals(TvAuthActivity.RESULT_OK, result.resultCode)
        assertEquals(signedIn.tokens.toJson().toString(), result.resultData.getStringExtra(TvAuthActivity.RESULT_TOKENS_KEY))
    }

    @Test
    fun expiredCodeRefreshesAndBackCancels() {
        // The test relies on this client's code expiring within the ten-second wait.
        val scenario = launch("short-lived")
        val first = awaitUserCode()
        awaitText("This code has expired")
        compose.onNodeWithText("Get a new code").performClick()
        // Pressing Get a new code must lead to a different user code being shown.
        assertTrue(awaitUserCode() != first)

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Activity.RESULT_CANCELED, scenario.awaitResult().resultCode)
    }

    @Test
    fun cancelAfterAFailedLoadReturnsTheError() {
        val scenario = launch("unknown-client")
        awaitText("Something went wrong")
        compose.onNodeWithText("Try again").assertExists()
        compose.onNodeWithText("Cancel").performClick()

        val result = scenario.awaitResult()
        assertEquals(TvAuthActivity.RESULT_ERROR, result.resultCode)
        assertEquals("Unknown client id", result.resultData.getStringExtra(TvAuthActivity.RESULT_ERROR_KEY))
    }

    private companion object {
        val USER_CODE = Regex("\\d{4}-\\d{4}")
    }
}
