/*
 * Parsed outcome of the TV sign-in activity, as built by its result contract.
 */
package com.cyvelin.auth.tv.ui

import com.cyvelin.auth.data.OpenPassTokens

public data class TvAuthActivityResult(
    val isSuccess: Boolean,
    val tokens: OpenPassTokens? = null,
    val error: String? = null
)
