/*
 * Closed set of TV screen actions, holding just a code-refresh request.
 */
package com.cyvelin.auth.tv.ui

public sealed interface TvScreenAction : ViewModelAction {
  public data object RefreshCode : TvScreenAction
}
