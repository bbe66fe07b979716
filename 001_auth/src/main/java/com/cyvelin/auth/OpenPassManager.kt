package com.cyvelin.auth

import android.content.Context
import android.webkit.URLUtil
import com.cyvelin.auth.data.ClientDetails
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.data.PackageDetails
import com.cyvelin.auth.extensions.metadata
import com.cyvelin.auth.network.OpenPassApiClient
import com.cyvelin.auth.utils.Logger
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the signed-in user, and the API client that the sign-in flows use.
 *
 * The host app sets it up once with [initialize], which reads the API URL from the `op_api_url`
 * meta-data of its manifest; [getInstance] returns it afterwards.
 */
public class OpenPassManager private constructor(apiBaseUrl: String) {

    internal val logger: Logger = Logger()

    internal val apiClient: OpenPassApiClient = OpenPassApiClient(apiBaseUrl, logger)

    private val _state = MutableStateFlow<OpenPassManagerState>(OpenPassManagerState.SignedOut)

    /**
     * SignedOut until a flow sets verified tokens, then SignedIn; Error after tokens failed.
     */
    public val state: StateFlow<OpenPassManagerState> = _state.asStateFlow()

    private val userChangedListeners = CopyOnWriteArrayList<OpenPassUserChangedListener>()

    public fun addUserChangedListener(listener: OpenPassUserChangedListener) {
        userChangedListeners.addIfAbsent(listener)
    }

    public fun removeUserChangedListener(listener: OpenPassUserChangedListener) {
        userChangedListeners.remove(listener)
    }

    /**
     * The details of the client [clientId] as the server knows them.
     */
    public suspend fun getClientDetails(clientId: String): ClientDetails =
        apiClient.getClientDetails(clientId)

    /**
     * The packages of the login-provider apps that the server trusts.
     */
    public suspend fun getLoginProviderDetails(): List<PackageDetails> =
        apiClient.getLoginProviderDetails()

    /**
     * Verifies the ID token of [tokens] and signs its user in. A token that fails moves the
     * manager to Error and throws VerificationFailedException.
     */
    @InternalOpenPassApi
    public suspend fun setTokensFromFlow(
        tokens: OpenPassTokens,
        clientId: String,
        expiresAtLeeway: Long,
        issuedAtLeeway: Long,
    ) {
        try {
            if (!apiClient.verifyToken(tokens, clientId, expiresAtLeeway, issuedAtLeeway)) {
                throw VerificationFailedException(ERROR_UNKNOWN_KEY)
            }
        } catch (e: VerificationFailedException) {
            logger.e(TAG, e) { "Tokens failed verification" }
            _state.value = OpenPassManagerState.Error(e)
            userChangedListeners.forEach { it.onError(e) }
            throw e
        }
        logger.i(TAG) { "User signed in" }
        _state.value = OpenPassManagerState.SignedIn(tokens)
        userChangedListeners.forEach { it.onUserChanged(tokens) }
    }

    public companion object {
        private const val TAG = "OpenPassManager"
        private const val API_URL_KEY = "op_api_url"
        private const val ERROR_UNKNOWN_KEY = "No key of the server signed the ID token"
        private const val ERROR_NOT_INITIALIZED = "OpenPassManager.initialize was not called"

        @Volatile
        private var instance: OpenPassManager? = null

        /**
         * Sets the manager up from the `op_api_url` meta-data of the app's manifest.
         *
         * @throws InvalidApiUrlException when that is missing or not an http(s) URL
         */
        @JvmStatic
        public fun initialize(context: Context): OpenPassManager {
            val apiUrl = context.metadata?.getString(API_URL_KEY)
            if (!URLUtil.isNetworkUrl(apiUrl)) {
                throw InvalidApiUrlException()
            }
            return OpenPassManager(apiUrl!!).also { instance = it }
        }

        /**
         * @throws InitializationException when [initialize] has not been called
         */
        @JvmStatic
        public fun getInstance(): OpenPassManager =
            instance ?: throw InitializationException(ERROR_NOT_INITIALIZED)
    }
}
