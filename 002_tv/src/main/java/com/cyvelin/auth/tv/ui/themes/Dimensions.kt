/*
 * Spacing and size tokens for the TV UI, shared through LocalDim, which defaults to a Dimensions
 * with every default value. OverscanPadding repeats the default overscan insets as fixed numbers
 * rather than reading LocalDim. So a provided Dimensions with other overscan values leaves
 * OverscanPadding unchanged.
 */
package com.cyvelin.auth.tv.ui.themes

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cyvelin.auth.InternalOpenPassApi

@InternalOpenPassApi
public data class Dimensions(
  // Overscan values (Android TV safe areas)
  val overscanStart: Dp = 48.dp,
  val overscanTop: Dp = 27.dp,
  val overscanEnd: Dp = 48.dp,
  val overscanBottom: Dp = 27.dp,

  // Interactive / layout
  val logoHeight: Dp = 28.dp,
  val buttonWidth: Dp = 240.dp,

  // Space primitives
  val spaceXXXSmall: Dp = 2.dp,
  val spaceXXSmall: Dp = 3.dp,
  val spaceExtraSmall: Dp = 4.dp,
  val spaceSmall: Dp = 8.dp,
  val spaceMedium: Dp = 16.dp,
  val spaceMediumLarge: Dp = 24.dp,
  val spaceLarge: Dp = 32.dp,
  val spaceLarger: Dp = 56.dp,
  val spaceExtraLarge: Dp = 64.dp,
  val spaceHuge: Dp = 76.dp,
)

/**
 * With compositionLocalOf, only composables that read LocalDim recompose when a provider supplies
 * a different Dimensions instance.
 */
@InternalOpenPassApi
public val LocalDim: ProvidableCompositionLocal<Dimensions> = compositionLocalOf { Dimensions() }

/** Unified overscan padding usable anywhere in the app. */
@InternalOpenPassApi
public val OverscanPadding: PaddingValues = PaddingValues(
  start = 48.dp,
  top = 27.dp,
  end = 48.dp,
  bottom = 27.dp,
)
