/*
 * Shared styling for TV Material outlined buttons: a border and a color set for callers to pass
 * in. Both getters are @Composable and have no backing field, so they are recomputed on each read
 * from the current theme.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonBorder
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButtonDefaults

import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.ui.themes.kindaGreen

@InternalOpenPassApi
object OutlinedTextButtonDefaults {
    val border: ButtonBorder
        /**
         * Only the unfocused state has an outline, a 1.5 dp onSurfaceVariant circle. Focused,
         * pressed and disabled states use Border.None.
         */
        @Composable get() = OutlinedButtonDefaults.border(
            border = Border(
                border = BorderStroke(
                    width = 1.5.dp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
                shape = CircleShape,
            ),
            focusedBorder = Border.None,
            pressedBorder = Border.None,
            disabledBorder = Border.None,
        )

    val colors: ButtonColors
        /**
         * The container is transparent until focus, when it fills with kindaGreen. The content is
         * white in both states.
         */
        @Composable get() = OutlinedButtonDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = kindaGreen,
            focusedContentColor = Color.White,
        )
}
