/*
 * Closed set of TV sign-in flow states; only Error carries a value, its cause.
 */
package com.cyvelin.auth.tv.flow

sealed interface TvSignInFlowState {
    data object Initialized : TvSignInFlowState
    data object Launched : TvSignInFlowState
    data class Error(val error: Throwable) : TvSignInFlowState
    data object Complete : TvSignInFlowState
}
