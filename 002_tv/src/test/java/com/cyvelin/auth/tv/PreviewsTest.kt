/*
 * Composes seven preview functions and seven singleton lambdas together in one Column under
 * Robolectric. It then checks that texts some of them draw appear in the semantics tree. Any
 * missing node makes its assertion throw, so the test fails when a part stops rendering or changes
 * its words.
 */
package com.cyvelin.auth.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.cyvelin.auth.tv.ui.views.components.ComposableSingletonsAuthQR
import com.cyvelin.auth.tv.ui.views.components.ComposableSingletonsLoadingView
import com.cyvelin.auth.tv.ui.views.components.ComposableSingletonsLogoContainer
import com.cyvelin.auth.tv.ui.views.components.ComposableSingletonsOutlinedTextButton
import com.cyvelin.auth.tv.ui.views.components.PreviewAuthQR
import com.cyvelin.auth.tv.ui.views.components.PreviewLoadingView
import com.cyvelin.auth.tv.ui.views.components.PreviewLogoContainerNoClient
import com.cyvelin.auth.tv.ui.views.slots.ComposableSingletonsActions
import com.cyvelin.auth.tv.ui.views.slots.ComposableSingletonsDescriptions
import com.cyvelin.auth.tv.ui.views.slots.PreviewDeviceCodeAvailableDescription
import com.cyvelin.auth.tv.ui.views.slots.PreviewDeviceCodeExpired
import com.cyvelin.auth.tv.ui.views.slots.PreviewErrorDescription
import com.cyvelin.auth.tv.ui.views.slots.PreviewRetryErrorActions
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The previews and the hand-written composable singletons render the screen's parts. */
@RunWith(RobolectricTestRunner::class)
class PreviewsTest {
    /**
     * Gives a blank host to compose into. setContent may be called only once per test.
     */
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun previewsAndSingletonsRender() {
        // Typed as composable lambdas so that the previews, wrapped in lambdas, and the singleton
        // values fit in one list.
        val parts: List<@Composable () -> Unit> = listOf(
            { PreviewAuthQR() },
            { PreviewLoadingView() },
            { PreviewLogoContainerNoClient() },
            { PreviewRetryErrorActions() },
            { PreviewDeviceCodeAvailableDescription() },
            { PreviewDeviceCodeExpired() },
            { PreviewErrorDescription() },
            ComposableSingletonsAuthQR.authQR,
            ComposableSingletonsLoadingView.loadingView,
            ComposableSingletonsLogoContainer.logoContainerWithoutLogo,
            ComposableSingletonsOutlinedTextButton.outlinedTextButtons,
            ComposableSingletonsActions.deviceCodeActions,
            ComposableSingletonsActions.deviceCodeRefreshActions,
            ComposableSingletonsDescriptions.deviceCodeAvailableDescription,
        )
        // All parts share one composition, so each lookup searches every part at once.
        // onNodeWithText therefore fails if two parts show the same matching text.
        compose.setContent { Column { parts.forEach { it() } } }

        compose.onNodeWithText("On a computer, go to www.login.example/your-code").assertExists()
        compose.onNodeWithText("This code has expired", substring = true).assertExists()
        compose.onNodeWithText("We could not start the log in", substring = true).assertExists()
        compose.onNodeWithText("Try again").assertExists()
        compose.onNodeWithText("Get a new code").assertExists()
        compose.onNodeWithText("Continue").assertExists()
        // The user code must match exactly, unlike the substring checks above.
        compose.onNodeWithText("7833-2263").assertExists()
        compose.onNodeWithText("On a computer, go to https://localhost/device").assertExists()
        // Cancel appears in three places, one of them the outlinedTextButtons column. Counting all
        // nodes avoids onNodeWithText's single-match rule, and check throws IllegalStateException
        // if the count differs.
        compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().size.let { check(it == 3) }
    }
}
