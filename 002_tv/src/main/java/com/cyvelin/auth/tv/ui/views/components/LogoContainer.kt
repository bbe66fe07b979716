/*
 * Draws a fixed-height horizontal logo strip for the TV sign-in screens. The library's own logo
 * always comes last, and when a client logo URI is given, that logo and a thin vertical divider
 * come before it. Sizes and spacing are read from LocalDim. Two previews render the strip with and
 * without a client logo under the library's color scheme and typography.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme

import coil.compose.AsyncImage

import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.R
import com.cyvelin.auth.tv.ui.themes.LocalDim
import com.cyvelin.auth.tv.ui.themes.openPassColorScheme
import com.cyvelin.auth.tv.ui.themes.openPassTypography

@InternalOpenPassApi
@Composable
fun LogoContainer(
    modifier: Modifier = Modifier,
    clientLogoUri: String?,
) {
    // with(LocalDim.current) brings logoHeight, spaceMedium and spaceExtraSmall into scope for the
    // whole body.
    with(LocalDim.current) {
        // The row fills the width at logoHeight, and each image scales to that height with
        // FillHeight, so its width follows its aspect ratio. spacedBy puts spaceMedium between
        // neighbours: two gaps with a client logo, none without.
        Row(
            modifier = modifier
                .height(logoHeight)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spaceMedium),
            verticalAlignment = Alignment.Top,
        ) {
            // Client logo and separator are shown only when the client provides a logo
            if (clientLogoUri != null) {
                // Coil's AsyncImage loads the URI asynchronously. The spaceExtraSmall vertical
                // padding insets it like the library logo below.
                AsyncImage(
                    model = clientLogoUri,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(vertical = spaceExtraSmall),
                    contentScale = ContentScale.FillHeight,
                )
                // A 1 dp onSurface line separates the two logos and is composed only alongside the
                // client logo.
                VerticalDivider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // The library logo is a bundled drawable and is drawn whether or not a client URI is
            // present.
            Image(
                painter = painterResource(R.drawable.logo_open_pass),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(vertical = spaceExtraSmall),
                contentScale = ContentScale.FillHeight,
            )
        }
    }
}

/**
 * Preview with a client URI, exercising the divider branch.
 */
@Preview
@Composable
fun PreviewLogoContainer() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography,
    ) {
        LogoContainer(
            clientLogoUri = "https://cdn.example/uploads/" +
                    "application/logo/client-logo.png",
        )
    }
}

/**
 * Preview with null, showing only the library logo.
 */
@Preview
@Composable
fun PreviewLogoContainerNoClient() {
    MaterialTheme(
        colorScheme = openPassColorScheme,
        typography = openPassTypography,
    ) {
        LogoContainer(
            clientLogoUri = null,
        )
    }
}
