/*
 * Builds the description text for a TV sign-in screen in three states: device code available,
 * device code expired, and error. Each composable reads its text style and colour from the
 * surrounding MaterialTheme, so the caller has to supply that theme. The preview functions wrap
 * each description in MaterialTheme with the OpenPass colour scheme and typography.
 */
package com.cyvelin.auth.tv.ui.views.slots

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.R
import com.cyvelin.auth.tv.ui.themes.LocalDim
import com.cyvelin.auth.tv.ui.themes.openPassColorScheme
import com.cyvelin.auth.tv.ui.themes.openPassTypography

@InternalOpenPassApi
@Composable
public fun DeviceCodeAvailableDescription(
    modifier: Modifier = Modifier,
    userVerificationUri: String? = null,
) {
    // The small spacing value comes from the LocalDim composition local, which is provided by a
    // theme higher in the tree.
    val dim = LocalDim.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.op_log_in_instructions),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The spacer is added even when userVerificationUri is null, so the gap below the
        // instructions stays either way.
        Spacer(Modifier.height(dim.spaceSmall))
        // The second line shows only when a URI is given, and the URI is passed as the format
        // argument of the op_log_in_computer string.
        userVerificationUri?.let { uri ->
            Text(
                stringResource(R.string.op_log_in_computer, uri),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@InternalOpenPassApi
@Composable
public fun DeviceCodeExpiredDescription(
    modifier: Modifier = Modifier,
) {
    // The modifier goes straight to the Text, so callers place and size this single line of text
    // directly.
    Text(
        stringResource(R.string.op_log_in_code_expired),
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

@InternalOpenPassApi
@Composable
public fun ErrorDescription(
    modifier: Modifier = Modifier,
) {
    Text(
        stringResource(R.string.op_log_in_error_instructions),
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

@Preview
@Composable
public fun PreviewDeviceCodeAvailableDescription() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography,
    ) {
        // The sample URI fills the format argument, so the preview shows both lines and the
        // spacer.
        DeviceCodeAvailableDescription(userVerificationUri = "www.login.example/your-code")
    }
}

@Preview
@Composable
public fun PreviewDeviceCodeExpired() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography,
    ) {
        DeviceCodeExpiredDescription()
    }
}

@Preview
@Composable
public fun PreviewErrorDescription() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography,
    ) {
        ErrorDescription()
    }
}
