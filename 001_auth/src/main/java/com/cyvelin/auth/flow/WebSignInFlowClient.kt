/*
 * Runs an OAuth authorization-code sign-in with PKCE in a Custom Tab and finishes it when the
 * redirect intent comes back to the app. launchSignIn checks the hint settings and that a browser
 * exists, reads the redirect from app metadata and binds the Custom Tabs service. It then creates
 * a code verifier and a state value, builds the authorize URL and opens it. checkSignIn later
 * reads code and state from the returned intent, compares the state, exchanges the code for tokens
 * and hands them to the manager. Verifier, state and redirect live in fields between the two
 * calls, so checkSignIn only succeeds on the same instance that launched the flow; progress is
 * reported through a state flow and an optional listener.
 */
package com.cyvelin.auth.flow

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.cyvelin.auth.BrowserUnavailableException
import com.cyvelin.auth.IllegalConfigurationException
import com.cyvelin.auth.OpenPassException
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.extensions.metadata
import com.cyvelin.auth.utils.PackageManagerUtils
import com.cyvelin.auth.utils.SecurityUtils
import com.cyvelin.auth.utils.UrlUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The internal constructor takes the utilities and dispatcher as parameters; the public
 * constructor below supplies default instances and Dispatchers.Default.
 */
public open class WebSignInFlowClient internal constructor(
    clientId: String,
    manager: OpenPassManager,
    private val packageManagerUtils: PackageManagerUtils,
    private val urlUtils: UrlUtils,
    private val securityUtils: SecurityUtils,
    dispatcher: CoroutineDispatcher,
) : SignInFlowClient(TAG, manager, clientId, dispatcher) {
    private companion object {
        const val TAG = "WebSignInFlowClient"

        /**
         * Key under which init looks up the redirect URI in the application's metadata bundle.
         */
        const val OP_WEB_REDIRECT_SCHEMA_KEY = "op_web_redirect"
        const val NO_REDIRECT_PROVIDED = "No redirect schema provided"

        /**
         * Lengths passed to randomString for the PKCE code verifier and for the state value that
         * checkSignIn later compares.
         */
        const val VERIFICATION_CODE_LENGTH = 32
        const val VERIFICATION_STATE_LENGTH = 32

        const val QUERY_PARAM_CODE = "code"
        const val QUERY_PARAM_STATE = "state"

        const val ERROR_UNKNOWN_FLOW = "No previous known authentication flow."
        const val ERROR_STATE_MISMATCH = "Returned state does not match the authentication flow."
        const val REDIRECT_URI_NOT_PROVIDED = "You must supply a redirect uri"
        const val NO_CODE_VERIFIER = "Could not generate code verified"
    }

    public constructor(clientId: String, manager: OpenPassManager) : this(
        clientId,
        manager,
        PackageManagerUtils(),
        UrlUtils(),
        SecurityUtils(),
        Dispatchers.Default,
    )

    /**
     * An optional listener notified when the authentication flow completes or fails.
     */
    public var onWebSignInFlowChangedListener: WebSignInFlowListener? = null

    /**
     * Starts as Complete, so isComplete is true before any launch. It becomes Launched once the
     * browser is opened, then Complete or Error when checkSignIn finishes.
     */
    private val _state = MutableStateFlow<WebSignInFlowState>(WebSignInFlowState.Complete)
    public val state: Flow<WebSignInFlowState> = _state.asStateFlow()

    /**
     * An optional toolbar color to use on the browser view.
     */
    public var toolbarColor: Int? = null

    /**
     * An optional color to use on the browser's secondary toolbar.
     */
    public var secondaryToolbarColor: Int? = null

    /**
     * An optional color to use on the browser's navigation bar color.
     */
    public var navigationBarColor: Int? = null

    /**
     * An optional color to use as the browser's navigation bar's divider color
     */
    public var navigationBarDividerColor: Int? = null

    public val isComplete: Boolean
        get() = _state.value is WebSignInFlowState.Complete

    private var tabsContext: Context? = null
    private var tabsClient: CustomTabsClient? = null
    private val tabsIntentBuilder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
    /**
     * On connect it warms up the browser and attaches a new session to the shared builder, so
     * intents built afterwards use that session; on disconnect the stored client is dropped.
     */
    private val tabsConnection: CustomTabsServiceConnection =
        object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0L)
                client.newSession(null)?.let { tabsIntentBuilder.setSession(it) }
                tabsClient = client
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                tabsClient = null
            }
        }

    /**
     * Filled once by init from metadata and sent both in the authorize URL and in the token
     * exchange.
     */
    private var redirectUri: String? = null

    /**
     * Kept between launchSignIn and checkSignIn because the token exchange must send the same
     * verifier whose challenge went into the URL.
     */
    private var codeVerifier: String? = null

    /**
     * Overwritten by each launch, so only the most recent launch's redirect can pass the state
     * check.
     */
    private var authorizationState: String? = null

    @JvmOverloads
    @Throws(BrowserUnavailableException::class, OpenPassException::class)
    public fun launchSignIn(context: Context, loginHint: String? = null, disableLoginHintEditing: Boolean? = null) {
        logger.i(TAG) { "Flow started" }

        // Any non-null disableLoginHintEditing, even false, is rejected when loginHint is null;
        // for example a null hint with false still throws.
        if (disableLoginHintEditing != null && loginHint == null) {
            logger.e(TAG) { "Invalid login hint configuration" }
            throw IllegalConfigurationException("Cannot disable login hint editing. Login hint is null")
        }

        val packageManager = context.packageManager
        if (!packageManagerUtils.hasBrowserAppInstalled(packageManager)) {
            logger.e(TAG) { "Browser unavailable" }
            throw BrowserUnavailableException()
        }

        // init runs before binding and before any random values are made, so a missing redirect
        // fails the launch early with nothing bound.
        init(context)

        bindService(context)

        codeVerifier = securityUtils.randomString(VERIFICATION_CODE_LENGTH)

        // If no verifier is produced, the run branch throws and no URL is opened.
        codeVerifier?.let {
            val codeChallenge = securityUtils.getCodeChallengeFromCodeVerifier(it)
            val verificationState = securityUtils.randomString(VERIFICATION_STATE_LENGTH)
            authorizationState = verificationState
            val baseHeaders = manager.apiClient.getBaseHeadersAsParams()
            val apiBaseUrl = manager.apiClient.apiBaseUrl

            val authorizeUrl = urlUtils.prepareAuthenticationUrl(
                apiBaseUrl,
                clientId,
                redirectUri
                    ?: throw OpenPassException(REDIRECT_URI_NOT_PROVIDED),
                codeChallenge,
                verificationState,
                loginHint,
                disableLoginHintEditing,
                baseHeaders,
            )

            prepareAuthenticationIntent(context)
                .launchUrl(context, urlUtils.convertAuthorizeUrlToUri(authorizeUrl))

            // Set only after launchUrl returns, so a launch that throws leaves the previous state
            // in place.
            _state.update { WebSignInFlowState.Launched }
        } ?: run {
            logger.e(TAG) { "Unable to generate code verifier" }
            throw OpenPassException(NO_CODE_VERIFIER)
        }
    }

    /**
     * Reads metadata only while redirectUri is null; once it is found, later calls reuse the
     * cached value whatever context they get.
     */
    private fun init(context: Context) {
        if (redirectUri == null) {
            redirectUri = context.metadata?.getString(OP_WEB_REDIRECT_SCHEMA_KEY)
            if (redirectUri == null) {
                logger.e(TAG) { "No redirect specified in application metadata" }
                throw OpenPassException(NO_REDIRECT_PROVIDED)
            }
        }
    }

    /**
     * Binds to the package that CustomTabsClient.getPackageName picks, using the single shared
     * connection object.
     */
    protected open fun bindService(context: Context) {
        // A binding left from an earlier launch is released first, so its context is not kept.
        tabsContext?.let { runCatching { it.unbindService(tabsConnection) } }
        tabsContext = context
        CustomTabsClient.bindCustomTabsService(
            context,
            CustomTabsClient.getPackageName(context, null),
            tabsConnection,
        )
    }

    /**
     * Runs on the client's scope and returns its Job. If the intent has no data, code or state
     * parameter, nothing happens: no error, no close and no state change.
     */
    public fun checkSignIn(intent: Intent): Job = scope.launch {
        intent.data?.getQueryParameter(QUERY_PARAM_CODE)?.let { authCode ->
            intent.data?.getQueryParameter(QUERY_PARAM_STATE)?.let { returnedState ->
                logger.i(TAG) { "Intent redirect found" }

                try {
                    val verifier = codeVerifier
                    val redirect = redirectUri
                    val expectedState = authorizationState
                    // Any missing field means no launch is known on this instance, which is
                    // reported as an unknown flow rather than attempting an exchange.
                    if (verifier != null && redirect != null && expectedState != null) {
                        // A returned state that differs from the one this launch generated stops
                        // the flow before any token request is made.
                        if (expectedState != returnedState) {
                            logger.e(TAG) { ERROR_STATE_MISMATCH }
                            throw OpenPassException(ERROR_STATE_MISMATCH)
                        }
                        val tokens = manager.apiClient.getTokenFromAuthCode(
                            clientId,
                            authCode,
                            verifier,
                            redirect,
                        )
                        manager.setTokensFromFlow(
                            tokens,
                            clientId,
                            verifyExpiresAtLeeway,
                            verifyIssuedAtLeeway,
                        )
                        onComplete()
                    } else {
                        logger.e(TAG) { ERROR_UNKNOWN_FLOW }
                        throw OpenPassException(ERROR_UNKNOWN_FLOW)
                    }
                } catch (e: OpenPassException) {
                    onError(e)
                } finally {
                    // close runs after success and after a handled error alike.
                    close()
                }
            }
        }
    }

    /**
     * After the base cancel, the binding is released and the context cleared, so a later launch
     * has nothing left to unbind; runCatching drops any exception unbindService throws.
     */
    override fun cancel() {
        logger.i(TAG) { "Flow cancelled" }
        super.cancel()

        tabsContext?.let { context ->
            runCatching { context.unbindService(tabsConnection) }
            tabsContext = null
        }
    }

    /**
     * Each colour is applied only when set, and the shared builder's default colour parameters are
     * replaced on every call, so cleared colours do not carry over.
     */
    protected open fun prepareAuthenticationIntent(context: Context): CustomTabsIntent {
        val colorSchemeParams = CustomTabColorSchemeParams.Builder().apply {
            toolbarColor?.let { setToolbarColor(it) }
            secondaryToolbarColor?.let { setSecondaryToolbarColor(it) }
            navigationBarColor?.let { setNavigationBarColor(it) }
            navigationBarDividerColor?.let { setNavigationBarDividerColor(it) }
        }

        tabsIntentBuilder.setDefaultColorSchemeParams(colorSchemeParams.build())

        return tabsIntentBuilder.build().apply {
            // Sets the referrer to this app's package as an android-app URI on the browser intent.
            intent.putExtra(
                Intent.EXTRA_REFERRER,
                Uri.parse("android-app://${context.packageName}"),
            )
        }
    }

    /**
     * The listener is told first and the state flow is updated after it.
     */
    private fun onComplete() {
        logger.i(TAG) { "Flow completed" }

        onWebSignInFlowChangedListener?.onComplete()
        _state.update { WebSignInFlowState.Complete }
    }

    /**
     * Errors are logged and passed to the listener before the state becomes Error with the same
     * throwable.
     */
    private fun onError(error: Throwable) {
        logger.e(TAG, error) { "Unexpected error" }

        onWebSignInFlowChangedListener?.onError(error)
        _state.update { WebSignInFlowState.Error(error) }
    }
}
