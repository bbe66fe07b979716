/*
 * Marker interface with no members; TvScreenAction extends it.
 */
package com.cyvelin.auth.tv.ui

public interface ViewModelAction
