/*
 * Composable action slots for a TV device-code sign-in screen. DeviceCodeActions shows a QR code
 * over the user code. DeviceCodeRefreshActions and RetryErrorActions each stack two full-width
 * buttons at the theme's button width, give the top button initial focus and pass clicks to the
 * caller's lambdas. Spacing comes from LocalDim, and the previews wrap the slots in the openPass
 * color scheme and typography.
 */
package com.cyvelin.auth.tv.ui.views.slots

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.R
import com.cyvelin.auth.tv.ui.themes.LocalDim
import com.cyvelin.auth.tv.ui.themes.openPassColorScheme
import com.cyvelin.auth.tv.ui.themes.openPassTypography
import com.cyvelin.auth.tv.ui.views.components.AuthQR
import com.cyvelin.auth.tv.ui.views.components.OutlinedTextButton

/**
 * Fills the available height: the weighted Box takes whatever room the user code leaves, so the
 * code text sits at the bottom and the QR code sits at the top start of the space above it.
 */
@InternalOpenPassApi
@Composable
fun DeviceCodeActions(
    userCode: String?,
    verificationUri: String?,
    verificationUriComplete: String?,
    modifier: Modifier = Modifier
) {
    val dim = LocalDim.current

    Column(
        modifier = modifier.fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.weight(1f), contentAlignment = Alignment.TopStart
        ) {
            // Prefer the complete URI (with the code embedded) for the QR code
            val qr = verificationUriComplete ?: verificationUri
            // With both URIs null, no QR code is drawn, but the Box still takes up its weighted
            // space.
            if (qr != null) {
                AuthQR(uri = qr)
            }
        }

        // The spacer is added only together with the code, so a null userCode leaves no stray gap
        // under the QR area.
        if (userCode != null) {
            Spacer(Modifier.height(dim.spaceSmall))
            Text(
                userCode,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                letterSpacing = 1.25.sp
            )
        }
    }
}

/**
 * The callbacks default to no-ops, so a caller such as the preview can build the slot with no
 * arguments.
 */
@InternalOpenPassApi
@Composable
fun DeviceCodeRefreshActions(
    modifier: Modifier = Modifier,
    onRefresh: () -> Unit = {},
    onCancel: () -> Unit = {},
) {
    val dim = LocalDim.current

    // remember keeps one FocusRequester across recompositions, so the LaunchedEffect key stays the
    // same and focus is requested only when the slot enters composition.
    val refreshFocusRequester = remember { FocusRequester() }

    Column(
        modifier = modifier.width(dim.buttonWidth),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OutlinedTextButton(
            stringResource(R.string.op_refresh_code),
            onRefresh,
            Modifier
                .fillMaxWidth()
                .focusRequester(refreshFocusRequester)
        )
        Spacer(modifier = Modifier.height(dim.spaceMedium))
        OutlinedTextButton(
            stringResource(R.string.op_cancel),
            onCancel,
            Modifier.fillMaxWidth()
        )
    }

    // The effect runs after composition, once the focusRequester modifier is attached to the
    // Refresh button, so that button gets initial D-pad focus and Cancel is one step down.
    LaunchedEffect(refreshFocusRequester) {
        refreshFocusRequester.requestFocus()
    }
}

@InternalOpenPassApi
@Composable
fun RetryErrorActions(
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
    onCancel: () -> Unit = {},
) {
    val dim = LocalDim.current

    // Same focus setup as the refresh slot, kept stable by remember so the effect below runs once.
    val retryFocusRequester = remember { FocusRequester() }

    Column(
        modifier = modifier.width(dim.buttonWidth),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OutlinedTextButton(
            stringResource(R.string.op_retry),
            onRetry,
            Modifier
                .fillMaxWidth()
                .focusRequester(retryFocusRequester)
        )
        Spacer(modifier = Modifier.height(dim.spaceMedium))
        OutlinedTextButton(
            stringResource(R.string.op_cancel),
            onCancel,
            Modifier.fillMaxWidth()
        )
    }

    // Gives Retry the initial focus after composition, once its modifier is attached.
    LaunchedEffect(retryFocusRequester) {
        retryFocusRequester.requestFocus()
    }
}

@Preview
@Composable
fun PreviewDeviceCodeActions() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography
    ) {
    }
}

/**
 * Renders with the default no-op callbacks, so clicking in the preview does nothing.
 */
@Preview
@Composable
fun PreviewDeviceCodeRefreshActions() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography
    ) {
        DeviceCodeRefreshActions()
    }
}

/**
 * Also uses the default no-op callbacks for both buttons.
 */
@Preview
@Composable
fun PreviewRetryErrorActions() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography
    ) {
        RetryErrorActions()
    }
}
