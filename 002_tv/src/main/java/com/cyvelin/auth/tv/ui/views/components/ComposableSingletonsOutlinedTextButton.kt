/*
 * Stacks a Continue and a Cancel OutlinedTextButton, both with empty click handlers, in a 250 dp
 * column, and gives Cancel initial focus through a remembered FocusRequester that is fired after
 * composition.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsOutlinedTextButton {
  internal val outlinedTextButtons: @Composable () -> Unit = {
    val focusRequester: FocusRequester = remember {
      FocusRequester()
    }
    Column(
      modifier = Modifier.width(width = 250.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // Both buttons use a 240 dp minimum inside the 250 dp column, so they stay equally wide
      // unless a label needs more width.
      OutlinedTextButton(
        text = "Continue",
        modifier = Modifier.widthIn(min = 240.dp),
        onClick = {}
      )
      Spacer(modifier = Modifier.height(height = 16.dp))
      OutlinedTextButton(
        modifier = Modifier.widthIn(min = 240.dp).focusRequester(focusRequester =
          focusRequester),
        text = "Cancel",
        onClick = {}
      )
    }
    // Moves focus to the "Cancel" button once on first composition.
    LaunchedEffect(key1 = Unit) {
      // Requesting focus in the effect runs after the modifier is attached; requesting it during
      // composition would fail.
      focusRequester.requestFocus()
    }
  }
}
