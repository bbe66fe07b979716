package com.cyvelin.auth.flow

import com.cyvelin.auth.data.DeviceCode
import com.cyvelin.auth.data.OpenPassTokens

/**
 * Listener told of each state change of a [DeviceAuthorizationFlowClient].
 */
public interface DeviceAuthorizationFlowChangedListener {
    public fun onDeviceCodeAvailable(deviceCode: DeviceCode)

    public fun onDeviceCodeExpired()

    /**
     * @param tokens The granted tokens, or null when the flow was cancelled.
     */
    public fun onComplete(tokens: OpenPassTokens?)

    public fun onError(error: Throwable)
}
