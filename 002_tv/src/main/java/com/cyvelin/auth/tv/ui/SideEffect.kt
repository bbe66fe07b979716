/*
 * Marker type that bounds the effect parameter of BasicViewModel; it declares no members.
 */
package com.cyvelin.auth.tv.ui

public interface SideEffect {
}
