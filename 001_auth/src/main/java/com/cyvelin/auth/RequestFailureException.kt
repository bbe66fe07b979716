/*
 * Internal OpenPassException that keeps the Int statusCode and passes no message.
 */
package com.cyvelin.auth

internal class RequestFailureException(val statusCode: Int) : OpenPassException()
