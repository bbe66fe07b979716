/*
 * Lays the sign-in screen out as two sides inside the overscan padding: a start column that stacks
 * logo, title and content, and an end box that fills the height and centres the actions. The gaps
 * come from the theme's LocalDim values.
 */
package com.cyvelin.auth.tv.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.ui.themes.LocalDim
import com.cyvelin.auth.tv.ui.themes.OverscanPadding

/**
 * The slots of [TvAuthScreen] inside the overscan padding: [logo], [title] and [content] stacked
 * on the start side, and [actions] beside them on the end side.
 */
@InternalOpenPassApi
@Composable
fun TvAuthContainer(
    logo: @Composable () -> Unit,
    title: @Composable () -> Unit,
    content: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    val dim = LocalDim.current
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(OverscanPadding),
        horizontalArrangement = Arrangement.spacedBy(dim.spaceLarger),
    ) {
        // weight(1f) gives the column whatever width the actions box leaves, so the actions keep
        // their own width.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(dim.spaceMedium),
        ) {
            // The slot order here is the top-to-bottom order on screen.
            logo()
            title()
            content()
        }
        Box(
            modifier = Modifier.fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            actions()
        }
    }
}
