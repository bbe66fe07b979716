package com.cyvelin.auth.tv.ui.themes

import androidx.tv.material3.Typography

import com.cyvelin.auth.InternalOpenPassApi

/**
 * The text styles of the sign-in screen: the TV Material defaults.
 */
@InternalOpenPassApi
public val openPassTypography: Typography = Typography()
