/*
 * Public OpenPassException with the fixed message "No browser available" and no cause.
 */
package com.cyvelin.auth

public class BrowserUnavailableException : OpenPassException(message = "No browser available")
