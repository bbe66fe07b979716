/*
 * Internal ResponseErrorException subtype that forwards a name and nullable message, so uri
 * defaults to null.
 */
package com.cyvelin.auth

internal class ExpiredTokenException(name: String, message: String?) :
    ResponseErrorException(name, message)
