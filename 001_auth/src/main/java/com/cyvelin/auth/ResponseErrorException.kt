/*
 * Open internal base holding a nullable name and uri; only the message reaches OpenPassException.
 */
package com.cyvelin.auth

internal open class ResponseErrorException(val name: String?, message: String?, val uri: String? = null) : OpenPassException(message)
