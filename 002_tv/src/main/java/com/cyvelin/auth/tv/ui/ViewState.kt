/*
 * Empty marker interface for view state types; declares no members.
 */
package com.cyvelin.auth.tv.ui

public interface ViewState
