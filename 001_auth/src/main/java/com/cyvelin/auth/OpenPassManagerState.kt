/*
 * Sealed set of states in which Loading and SignedOut carry nothing, SignedIn holds tokens and
 * Error holds a Throwable, so an exhaustive when needs no else branch.
 */
package com.cyvelin.auth

import com.cyvelin.auth.data.OpenPassTokens

public sealed interface OpenPassManagerState {
    public data object Loading : OpenPassManagerState
    public data object SignedOut : OpenPassManagerState
    public data class SignedIn(val tokens: OpenPassTokens) : OpenPassManagerState
    public data class Error(val error: Throwable) : OpenPassManagerState
}
