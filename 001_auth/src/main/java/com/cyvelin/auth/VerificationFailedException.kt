/*
 * Public OpenPassException whose optional message and cause both default to null.
 */
package com.cyvelin.auth

public class VerificationFailedException(message: String? = null, cause: Throwable? = null) : OpenPassException(message, cause)
