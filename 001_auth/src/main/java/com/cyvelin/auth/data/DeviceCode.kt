/*
 * Immutable holder for a user code, a verification URI with an optional complete form, and two
 * Long expiry fields.
 */
package com.cyvelin.auth.data

public data class DeviceCode(
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String?,
    val expiryDurationMs: Long,
    val expiresTimeMs: Long,
)
