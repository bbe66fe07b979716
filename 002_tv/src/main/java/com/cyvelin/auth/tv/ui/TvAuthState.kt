/*
 * Models a TV sign-in screen as a closed set of immutable states, each exposing the client name
 * and logo. Only the code-available and expired states require a name.
 */
package com.cyvelin.auth.tv.ui

sealed interface TvAuthState : ViewState {
    val clientName: String?
    val clientLogoUri: String?

    data class LoadingState(
        override val clientName: String? = null,
        override val clientLogoUri: String? = null,
    ) : TvAuthState

    /**
     * expiresEpochMs is an absolute epoch-milliseconds deadline, so time left depends on the
     * current clock.
     */
    data class UserCodeAvailableState(
        override val clientName: String,
        override val clientLogoUri: String?,
        val userCode: String,
        val verificationUri: String,
        val verificationUriComplete: String,
        val userVerificationUri: String,
        val expiresEpochMs: Long,
    ) : TvAuthState

    data class UserCodeExpiredState(
        override val clientName: String,
        override val clientLogoUri: String?,
    ) : TvAuthState

    /**
     * Client fields default to null, so a failure can be reported before any client details are
     * known.
     */
    data class ErrorState(
        val thrown: Throwable,
        override val clientName: String? = null,
        override val clientLogoUri: String? = null,
    ) : TvAuthState
}
