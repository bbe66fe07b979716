/*
 * Public OpenPassException whose message defaults to null when omitted, with no cause.
 */
package com.cyvelin.auth

public class InitializationException(message: String? = null) : OpenPassException(message)
