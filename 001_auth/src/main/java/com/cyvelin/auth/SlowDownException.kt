/*
 * Internal ResponseErrorException subtype that forwards a name and nullable message, leaving uri
 * null.
 */
package com.cyvelin.auth

internal class SlowDownException(name: String, message: String?) :
    ResponseErrorException(name, message)
