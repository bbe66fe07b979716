/*
 * Holds a lambda that renders LoadingView at a fixed 256 dp square, created once when the object
 * is first used.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLoadingView {
  /**
   * Requests a 256 by 256 dp square for LoadingView.
   */
  internal val loadingView: @Composable () -> Unit = {
    LoadingView(modifier = Modifier.size(size = 256.dp))
  }
}
