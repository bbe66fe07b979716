package com.cyvelin.auth.network.data

import com.cyvelin.auth.data.DeviceCode
import java.util.concurrent.TimeUnit

/**
 * The device authorization response. [expiresIn] and [interval] are in seconds; interval is null
 * when the server gives none.
 */
internal data class DeviceCodeResponse(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String?,
    val expiresIn: Long,
    val interval: Long?,
) {
    fun toDeviceCode(nowMs: Long): DeviceCode {
        val expiryDurationMs = TimeUnit.SECONDS.toMillis(expiresIn)
        return DeviceCode(userCode, verificationUri, verificationUriComplete, expiryDurationMs, nowMs + expiryDurationMs)
    }
}
