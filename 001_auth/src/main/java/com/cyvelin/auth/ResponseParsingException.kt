/*
 * Internal OpenPassException with no message, cause or extra fields.
 */
package com.cyvelin.auth

internal class ResponseParsingException : OpenPassException()
