/*
 * Runs a TV sign-in by launching an activity through a registered result launcher, then turns its
 * result into stored tokens, listener callbacks and a state flow. launchSignIn picks an optional
 * custom intent from the login provider, sets it on the contract and launches with the client id.
 * The registered callback hands each result to checkSignIn, which ends in onComplete or onError.
 */
package com.cyvelin.auth.tv.flow

import android.annotation.SuppressLint
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.LifecycleOwner
import com.cyvelin.auth.OpenPassException
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.flow.SignInFlowClient
import com.cyvelin.auth.tv.provider.LoginProvider
import com.cyvelin.auth.tv.ui.TvAuthActivityResult
import com.cyvelin.auth.tv.ui.TvAuthActivityResultContract
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TvSignInFlowClient(
  clientId: String,
  manager: OpenPassManager,
  registry: ActivityResultRegistry,
  owner: LifecycleOwner,
  private val loginProvider: LoginProvider,
  dispatcher: CoroutineDispatcher = Dispatchers.Default
) : SignInFlowClient(TAG, manager, clientId, dispatcher) {

  // Sign-in results are delivered through an activity result launcher.
  private val authActivityContract = TvAuthActivityResultContract()
  /**
   * Registering at construction means the client must be built before the owner reaches STARTED,
   * as the Activity Result API requires.
   */
  private val authActivityLauncher: ActivityResultLauncher<String> = registry
    .register(ACTIVITY_RESULT_LAUNCHER_KEY, owner, authActivityContract) {
      // checkSignIn suspends, so the result is handled in a coroutine on the inherited scope.
      scope.launch { checkSignIn(it) }
    }

  /**
   * Moves from Initialized to Launched on each launch, then to Complete or Error when a result
   * arrives.
   */
  private val _state = MutableStateFlow<TvSignInFlowState>(TvSignInFlowState.Initialized)
  val state: Flow<TvSignInFlowState> = _state.asStateFlow()

  @JvmOverloads
  constructor(clientId: String, manager: OpenPassManager,
      registry: ActivityResultRegistry, owner: LifecycleOwner,
      dispatcher: CoroutineDispatcher = Dispatchers.Default) : this(
    clientId, manager, registry, owner,
    LoginProvider({ manager.getLoginProviderDetails() }),
    dispatcher)

  var onTvSignInFlowChangedListener: TvSignInFlowListener? = null

  fun isLoginProviderAvailable(context: Context): Boolean = loginProvider.isAvailable(context)

  @SuppressLint("IntentWithNullActionLaunch")
  fun launchSignIn(context: Context) {
    logger.i(TAG) { "Launching..." }
    scope.launch {
      // Only an available and trusted provider is asked for an intent, and either failed check
      // leaves the override null.
      val customIntent = if (loginProvider.isAvailable(context)
        && loginProvider.isTrusted(context)) {
        loginProvider.login(context, clientId)?.also { logger.i(TAG) { "Custom intent found: ${it.component}" }
        }
      } else null
      // Set before launch so the contract uses it when the intent is built; a null clears an
      // override left by an earlier launch.
      authActivityContract.intentOverride = customIntent
      authActivityLauncher.launch(clientId)
      _state.update { TvSignInFlowState.Launched }
    }
  }

  // The TV flow has nothing to cancel.
  override fun cancel() {}

  private suspend fun checkSignIn(result: TvAuthActivityResult) {
    if (result.error != null) {
      reportError(
        key = "tv_flow_error",
        logMessage = "Error detected: ${result.error}"
      )
      onError(OpenPassException(result.error))
      return
    }
    try {
      // Null tokens skip storing but still reach onComplete, so a result with no error and no
      // tokens counts as complete.
      result.tokens?.let { manager.setTokensFromFlow(it,
        clientId, verifyExpiresAtLeeway, verifyIssuedAtLeeway) }
      logger.i(TAG) { "Flow Completed (isSuccess: ${result.isSuccess} tokens: ${result.tokens != null})" }
      onComplete()
    } catch (ex: OpenPassException) {
      reportError(
        key = "tv_flow_unexpected_error",
        logMessage = "Unexpected error",
        error = ex
      )
      onError(ex)
    }
  }

  private fun onComplete() {
    logger.i(TAG) { "Flow complete" }
    // The listener hears the outcome before the state flow changes.
    onTvSignInFlowChangedListener?.onComplete()
    _state.update { TvSignInFlowState.Complete }
  }

  private fun onError(error: Throwable) {
    onTvSignInFlowChangedListener?.onError(error)
    _state.update { TvSignInFlowState.Error(error) }
  }

  private companion object {
    const val TAG = "TvSignInFlowClient"
    const val ACTIVITY_RESULT_LAUNCHER_KEY = "op_tv_auth_activity"
  }
}

/**
 * Uses this activity's registry and lifecycle with the default provider and dispatcher, so call it
 * before the activity starts.
 */
fun ComponentActivity.newSignInFlow(
  clientId: String,
  manager: OpenPassManager
): TvSignInFlowClient = TvSignInFlowClient(
  clientId,
  manager,
  activityResultRegistry,
  this)
