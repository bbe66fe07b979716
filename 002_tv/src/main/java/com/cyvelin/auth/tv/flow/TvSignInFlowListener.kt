/*
 * Receives the final outcome of a TV sign-in flow.
 */
package com.cyvelin.auth.tv.flow

interface TvSignInFlowListener {
  fun onError(error: Throwable)
  fun onComplete()
}
