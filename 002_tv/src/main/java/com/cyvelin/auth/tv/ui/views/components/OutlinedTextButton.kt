/*
 * Wraps the TV Material OutlinedButton so the border and colours always come from
 * OutlinedTextButtonDefaults and the label is drawn in labelLarge. The caller supplies only the
 * text, the click action and an optional modifier.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text

import com.cyvelin.auth.InternalOpenPassApi

/**
 * An outlined button that shows [text], with the border and colours of [OutlinedTextButtonDefaults].
 */
@InternalOpenPassApi
@Composable
fun OutlinedTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        border = OutlinedTextButtonDefaults.border,
        colors = OutlinedTextButtonDefaults.colors,
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
