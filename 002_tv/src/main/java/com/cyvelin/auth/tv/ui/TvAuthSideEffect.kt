package com.cyvelin.auth.tv.ui

/**
 * Sealed, so a when over these effects must cover every case.
 */
public sealed interface TvAuthSideEffect: SideEffect {
    public data object UserSignedIn: TvAuthSideEffect
}
