package com.cyvelin.auth.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.cyvelin.auth.tv.ui.views.components.ComposableSingletonsAuthQRKt
import com.cyvelin.auth.tv.ui.views.components.ComposableSingletonsLoadingViewKt
import com.cyvelin.auth.tv.ui.views.components.ComposableSingletonsLogoContainerKt
import com.cyvelin.auth.tv.ui.views.components.`ComposableSingletons$OutlinedTextButtonKt`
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
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun previewsAndSingletonsRender() {
        val parts: List<@Composable () -> Unit> = listOf(
            { PreviewAuthQR() },
            { PreviewLoadingView() },
            { PreviewLogoContainerNoClient() },
            { PreviewRetryErrorActions() },
            { PreviewDeviceCodeAvailableDescription() },
            { PreviewDeviceCodeExpired() },
            { PreviewErrorDescription() },
            ComposableSingletonsAuthQRKt.`lambda$1102973800`,
            ComposableSingletonsLoadingViewKt.`lambda$1201537312`,
            ComposableSingletonsLogoContainerKt.`lambda$1398884650`,
            `ComposableSingletons$OutlinedTextButtonKt`.`lambda$1301934281`,
            ComposableSingletonsActions.`lambda$1095142136`,
            ComposableSingletonsActions.`lambda$-1042540129`,
            ComposableSingletonsDescriptions.`lambda$1742795722`,
        )
        compose.setContent { Column { parts.forEach { it() } } }

        compose.onNodeWithText("On a computer, go to www.login.example/your-code").assertExists()
        compose.onNodeWithText("This code has expired", substring = true).assertExists()
        compose.onNodeWithText("We could not start the log in", substring = true).assertExists()
        compose.onNodeWithText("Try again").assertExists()
        compose.onNodeWithText("Get a new code").assertExists()
        compose.onNodeWithText("Continue").assertExists()
        compose.onNodeWithText("7833-2263").assertExists()
        compose.onNodeWithText("On a computer, go to https://localhost/device").assertExists()
        compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().size.let { check(it == 3) }
    }
}
