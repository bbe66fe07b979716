package com.cyvelin.auth.data

/**
 * A logo.
 */
public data class ClientLogo(
    val type: LogoType,
    val url: String,
)
