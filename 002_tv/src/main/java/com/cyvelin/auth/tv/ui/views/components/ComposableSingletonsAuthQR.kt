/*
 * Holds one reusable composable lambda that renders AuthQR for a fixed URI.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsAuthQR {
  internal val authQR: @Composable () -> Unit = {
    AuthQR(uri = "http://localhost:1234/test")
  }
}
