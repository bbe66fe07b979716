/*
 * Public OpenPassException that requires a non-null message and leaves the cause null.
 */
package com.cyvelin.auth

public class IllegalConfigurationException(message: String) : OpenPassException(message)
