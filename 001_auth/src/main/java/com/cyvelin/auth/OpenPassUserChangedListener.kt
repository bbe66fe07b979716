package com.cyvelin.auth

import com.cyvelin.auth.data.OpenPassTokens

/**
 * Listener to get notified when the user has changed.
 */
public interface OpenPassUserChangedListener {

    /**
     * Callback notifying the listener of observed changes to the current signed in user.
     *
     * @param tokens The current authenticated [OpenPassTokens].
     */
    public fun onUserChanged(tokens: OpenPassTokens?)

    /**
     * Callback with errors
     *
     * @param error The error
     */
    public fun onError(error: Throwable)
}
