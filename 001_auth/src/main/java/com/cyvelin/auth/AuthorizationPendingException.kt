/*
 * Internal ResponseErrorException subtype that forwards a name and nullable message, leaving uri
 * null.
 */
package com.cyvelin.auth

internal class AuthorizationPendingException(name: String, message: String?) :
    ResponseErrorException(name, message)
