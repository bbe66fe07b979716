package com.cyvelin.auth.flow

import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.utils.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Base of the sign-in flows: the client signing in, the manager that gets the tokens, and the
 * scope that the flow's work runs in.
 */
public abstract class SignInFlowClient(
    private val tag: String,
    protected val manager: OpenPassManager,
    protected val clientId: String,
    dispatcher: CoroutineDispatcher,
) {
    protected val logger: Logger = manager.logger

    protected val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Seconds of leeway when the ID token's expiry is verified.
     */
    public var verifyExpiresAtLeeway: Long = 0L

    /**
     * Seconds of leeway when the ID token's issue time is verified.
     */
    public var verifyIssuedAtLeeway: Long = 0L

    /**
     * Ends the flow's running work. The flow can be started again afterwards.
     */
    public open fun cancel() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Ends the flow once it has a result.
     */
    protected fun close() {
        cancel()
    }

    /**
     * Reports an error of the flow under [key]: there is no telemetry, so it is logged.
     */
    protected fun reportError(key: String, logMessage: String, error: Throwable? = null) {
        logger.e(tag, error) { "$key: $logMessage" }
    }
}
