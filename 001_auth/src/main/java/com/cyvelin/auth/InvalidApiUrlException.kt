/*
 * Public OpenPassException built with no message and no cause, so only its type identifies it.
 */
package com.cyvelin.auth

public class InvalidApiUrlException : OpenPassException()
