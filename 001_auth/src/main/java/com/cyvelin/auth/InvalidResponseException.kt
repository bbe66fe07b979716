/*
 * Public OpenPassException carrying neither message nor cause, so only its type identifies it.
 */
package com.cyvelin.auth

public class InvalidResponseException : OpenPassException()
