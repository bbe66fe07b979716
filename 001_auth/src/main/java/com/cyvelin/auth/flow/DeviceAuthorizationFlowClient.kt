/*
 * Runs a device-code sign-in: it requests a device code from the API client and publishes it as
 * state. It then polls the token endpoint on a delay until the user authorizes, the code expires
 * or an error is reported. Each outcome replaces the value of one state flow and calls the
 * matching listener method. fetchDeviceCode must run first, because polling reads the response it
 * stores. The poll job is replaced on each schedule and cancelled on each device-code change, so
 * at most one check is pending at a time.
 */
package com.cyvelin.auth.flow

import com.cyvelin.auth.AuthorizationPendingException
import com.cyvelin.auth.ExpiredTokenException
import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.OpenPassException
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.SlowDownException
import com.cyvelin.auth.data.DeviceCode
import com.cyvelin.auth.network.data.DeviceCodeResponse
import com.cyvelin.auth.utils.TimeUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The internal constructor lets the dispatcher and time source be supplied, while both public
 * constructors pass Dispatchers.Default.
 */
public class DeviceAuthorizationFlowClient internal constructor(
        clientId: String,
        manager: OpenPassManager,
        private val setTokensOnManager: Boolean,
        dispatcher: CoroutineDispatcher,
        private val timeUtils: TimeUtils = TimeUtils(),
) : SignInFlowClient(TAG, manager, clientId, dispatcher) {

    @InternalOpenPassApi
    public constructor(clientId: String, manager: OpenPassManager, setTokensOnManager: Boolean) :
            this(
                    clientId,
                    manager,
                    setTokensOnManager,
                    Dispatchers.Default
            )

    public constructor(clientId: String,
                       manager: OpenPassManager):
            this(clientId, manager, true, Dispatchers.Default)

    private companion object {
        const val TAG: String = "DeviceAuthorizationFlowClient"
        // Used in place of the server's interval when the response carries none.
        const val DEFAULT_INTERVAL_SECONDS = 5L
        // Seconds added to every later wait for each slow-down reply received.
        const val SLOW_DOWN_FACTOR = 5L
        private const val ERROR_FAILED_TO_VERIFY: String = "The generated tokens failed to verify."
    }

    public var onDeviceAuthorizationFlowChangedListener: DeviceAuthorizationFlowChangedListener? =
            null

    /**
     * Starts as Initialized, and the getters below read this same value, so they always agree with
     * what the state flow emits.
     */
    private val _state: MutableStateFlow<DeviceAuthorizationFlowState> = MutableStateFlow(DeviceAuthorizationFlowState.Initialized)

    /**
     * Null in every state except DeviceCodeAvailable, so it is null once the flow is complete,
     * expired or failed.
     */
    public val currentDeviceCode: DeviceCode?
        get() {
            return when(val value = _state.value) {
                is DeviceAuthorizationFlowState.DeviceCodeAvailable -> value.deviceCode
                else -> null
            }
        }

    public fun isExpired(): Boolean = _state.value is DeviceAuthorizationFlowState.DeviceCodeExpired

    public fun isComplete(): Boolean = _state.value is DeviceAuthorizationFlowState.Complete

    public val state: Flow<DeviceAuthorizationFlowState> = _state.asStateFlow()

    /**
     * scheduleNextCheck only polls while this is set, so clearing it stops any further polling
     * from being scheduled.
     */
    private var deviceCodeResponse: DeviceCodeResponse? = null
    /**
     * Counts slow-down replies and is reset only by cancel, not by a new fetch.
     */
    private var slowDownFactor: Int = 0
    private var checkJob: Job? = null

    @JvmOverloads
    public fun fetchDeviceCode(loginHint: String? = null,
                               disableLoginHintEditing: Boolean? = null) {
        logger.i(TAG) { "Fetching device code" }

        scope.launch {
            try {
                val response = manager.apiClient.getDeviceCode(
                        clientId,
                        loginHint,
                        disableLoginHintEditing
                )
                // Publishing the code also cancels any check left from an earlier code.
                setDeviceCodeInternal(response.toDeviceCode(timeUtils.currentTimeMs()))
                deviceCodeResponse = response
                // Must follow the assignment above, since scheduleNextCheck does nothing while
                // deviceCodeResponse is null.
                scheduleNextCheck()
            } catch (e: OpenPassException) {
                // Only OpenPassException is turned into an Error state here.
                onError(e)
            }
        }
    }

    override fun cancel() {
        logger.i(TAG) { "Flow cancelled" }

        super.cancel()

        deviceCodeResponse = null
        slowDownFactor = 0

        // If the flow is not complete, this drops the pending check and moves the state to
        // Complete with null tokens, also calling onComplete(null). A completed flow keeps its
        // tokens.
        if (!isComplete()) {
            setDeviceCodeInternal(null)
        }
    }

    private suspend fun checkAuthorization(deviceCode: String) {
        try {
            val tokens = manager.apiClient.getTokenFromDeviceCode(clientId, deviceCode)

            // When tokens are not handed to the manager, they are checked here instead. A failed
            // check is thrown as OpenPassException, which the last catch turns into an Error
            // state.
            if (setTokensOnManager) {
                manager.setTokensFromFlow(
                        tokens,
                        clientId,
                        verifyExpiresAtLeeway,
                        verifyIssuedAtLeeway
                )
            } else {
                val result = manager.apiClient.verifyToken(
                        tokens,
                        clientId,
                        verifyExpiresAtLeeway,
                        verifyIssuedAtLeeway
                )

                if (!result) {
                    logger.e(TAG) { "Token verification failed" }
                    throw OpenPassException(ERROR_FAILED_TO_VERIFY)
                }
            }

            logger.i(TAG) { "Flow complete" }

            _state.update { DeviceAuthorizationFlowState.Complete(tokens = tokens) }

            onDeviceAuthorizationFlowChangedListener?.onComplete(tokens)
        } catch (e: AuthorizationPendingException) {
            scheduleNextCheck()
        } catch (e: SlowDownException) {
            // For example, with a server interval of 5, two slow-down replies make the next wait 5
            // + 2 × 5 = 15 seconds.
            slowDownFactor += 1
            scheduleNextCheck()
        } catch (e: ExpiredTokenException) {
            // Expiry is reported through the expired branch, which sets DeviceCodeExpired and
            // schedules nothing further.
            setDeviceCodeInternal(null, true)
        } catch (e: OpenPassException) {
            onError(e)
        }
    }

    private fun setDeviceCodeInternal(deviceCode: DeviceCode?, expired: Boolean = false) {
        // Every device-code change, whether a new code, expiry or completion, drops the pending
        // check first.
        checkJob?.cancel()
        checkJob = null

        if (deviceCode == null) {
            if (expired) {
                logger.e(TAG) { "Device code expired" }
                _state.update { DeviceAuthorizationFlowState.DeviceCodeExpired }
                onDeviceAuthorizationFlowChangedListener?.onDeviceCodeExpired()
            } else {
                logger.i(TAG) { "Device code completed" }
                _state.update { DeviceAuthorizationFlowState.Complete(null) }
                onDeviceAuthorizationFlowChangedListener?.onComplete(null)
            }
        } else {
            logger.i(TAG) { "Device code available" }
            _state.update { DeviceAuthorizationFlowState.DeviceCodeAvailable(deviceCode) }
            onDeviceAuthorizationFlowChangedListener?.onDeviceCodeAvailable(deviceCode)
        }
    }

    /**
     * The listener is told before the state flow moves to Error.
     */
    private fun onError(error: Throwable) {
        logger.e(TAG, error) { "Unexpected error" }
        onDeviceAuthorizationFlowChangedListener?.onError(error)
        _state.update { DeviceAuthorizationFlowState.Error(error) }
    }

    private fun scheduleNextCheck() {
        checkJob?.cancel()
        checkJob = null

        deviceCodeResponse?.let { response ->
            checkJob = scope.launch {
                // Poll after the server interval, lengthened by each slow-down response
                val interval = (response.interval ?: DEFAULT_INTERVAL_SECONDS) + (slowDownFactor * SLOW_DOWN_FACTOR)
                delay(TimeUnit.SECONDS.toMillis(interval))
                checkAuthorization(response.deviceCode)
            }
        }
    }
}
