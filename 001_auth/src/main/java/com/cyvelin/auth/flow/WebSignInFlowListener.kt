package com.cyvelin.auth.flow

/**
 * Listener told when a [WebSignInFlowClient] completes or fails.
 */
public interface WebSignInFlowListener {
    public fun onComplete()

    public fun onError(error: Throwable)
}
