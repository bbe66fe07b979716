/*
 * Effects the TV sign-in view model can emit; UserSignedIn carries the obtained tokens.
 */
package com.cyvelin.auth.tv.ui

import com.cyvelin.auth.data.OpenPassTokens

public sealed interface TvAuthSideEffect: SideEffect {
    public data class UserSignedIn(val tokens: OpenPassTokens): TvAuthSideEffect
}
