/*
 * Shows a circular progress spinner centred in all the space its parent gives it, sized from the
 * theme's dimension set, plus a preview that draws it inside the module's colour scheme and
 * typography.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.tv.material3.MaterialTheme
import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.ui.themes.LocalDim
import com.cyvelin.auth.tv.ui.themes.openPassColorScheme
import com.cyvelin.auth.tv.ui.themes.openPassTypography

@InternalOpenPassApi
@Composable
fun LoadingView(modifier: Modifier = Modifier) {
    // The spinner's size comes from whatever dimension set the surrounding composition provides.
    val dim = LocalDim.current
    // The caller's modifier comes first and fillMaxSize follows, so the spinner centres in the
    // full available area.
    Box(modifier.fillMaxSize()) {
        // The colour is read from the TV MaterialTheme's onSurface.
        CircularProgressIndicator(
            modifier = Modifier
                .size(dim.spaceLarge)
                .align(Alignment.Center),
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Preview
@Composable
fun PreviewLoadingView() {
    // The theme wrapper lets onSurface resolve from this colour scheme in the preview.
    MaterialTheme(colorScheme = openPassColorScheme, typography = openPassTypography) {
        LoadingView()
    }
}
