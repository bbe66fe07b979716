/*
 * Open base for the exceptions shown here, passing an optional message and cause straight to
 * Exception.
 */
package com.cyvelin.auth

public open class OpenPassException(
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
