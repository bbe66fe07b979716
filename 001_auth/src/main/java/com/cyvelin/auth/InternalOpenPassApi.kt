package com.cyvelin.auth

/**
 * Marks SDK members that are shared between its parts and are not part of its public API: using
 * one needs an explicit opt-in.
 */
@RequiresOptIn(message = "This API is internal to the SDK and may change without notice.")
@Retention(AnnotationRetention.BINARY)
public annotation class InternalOpenPassApi
