/*
 * Holds two reusable composable lambdas that render LogoContainer, one without a logo (null URI)
 * and one with a remote image URL.
 */
package com.cyvelin.auth.tv.ui.views.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsLogoContainer {
  internal val logoContainerWithoutLogo: @Composable () -> Unit = {
    LogoContainer(clientLogoUri = null)
  }

  internal val logoContainerWithLogo: @Composable () -> Unit = {
    LogoContainer(clientLogoUri =
        "https://assets.stickpng.com/images/5e8ce4a6664eae0004085468.png")
  }
}
