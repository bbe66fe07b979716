/*
 * Lists the web sign-in flow's states; only Error carries data, the failure's cause.
 */
package com.cyvelin.auth.flow

/**
 * The states of [WebSignInFlowClient].
 */
public sealed interface WebSignInFlowState {
    public data object Launched : WebSignInFlowState
    public data object Complete : WebSignInFlowState
    public data class Error(val error: Throwable) : WebSignInFlowState
}
