/*
 * Three fixed ARGB colors and a dark TV Material scheme built from two of them.
 */
package com.cyvelin.auth.tv.ui.themes

import androidx.compose.ui.graphics.Color
import androidx.tv.material3.ColorScheme
import androidx.tv.material3.darkColorScheme

import com.cyvelin.auth.InternalOpenPassApi

public val AlmostWhite: Color = Color(0xFFE6E7EC)
public val NearlyBlack: Color = Color(0xFF090A0E)
public val kindaGreen: Color = Color(0xFF00A997)

/**
 * Every role set here maps to AlmostWhite or NearlyBlack, giving light content on dark surfaces.
 */
@InternalOpenPassApi
public val openPassColorScheme: ColorScheme = darkColorScheme(
  primary = AlmostWhite,
  secondary = AlmostWhite,
  surface = NearlyBlack,
  background = NearlyBlack,
  onSurface = AlmostWhite,
  onBackground = AlmostWhite,
)
