@file:JvmName("DimensionsKt")

package com.cyvelin.auth.tv.ui.themes

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

import com.cyvelin.auth.InternalOpenPassApi

/**
 * Falls back to the default Dimensions() when no provider is set above the reader.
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
