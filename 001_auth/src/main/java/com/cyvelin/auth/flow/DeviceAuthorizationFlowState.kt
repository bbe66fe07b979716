package com.cyvelin.auth.flow

import com.cyvelin.auth.data.DeviceCode
import com.cyvelin.auth.data.OpenPassTokens

/**
 * The states of [DeviceAuthorizationFlowClient]. Complete holds no tokens when the flow was
 * cancelled.
 */
public sealed interface DeviceAuthorizationFlowState {
    public data object Initialized : DeviceAuthorizationFlowState
    public data class DeviceCodeAvailable(val deviceCode: DeviceCode) : DeviceAuthorizationFlowState
    public data object DeviceCodeExpired : DeviceAuthorizationFlowState
    public data class Complete(val tokens: OpenPassTokens?) : DeviceAuthorizationFlowState
    public data class Error(val error: Throwable) : DeviceAuthorizationFlowState
}
