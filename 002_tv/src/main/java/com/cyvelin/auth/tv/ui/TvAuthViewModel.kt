/*
 * Drives a TV sign-in screen through the device authorization grant. On creation it loads the
 * client's name and PNG logo, then creates a flow client, requests a device code and maps each
 * flow state into a TvAuthState on viewState. A second collector watches the manager's state. It
 * emits a UserSignedIn side effect on sign-in and shows an error state on failure. RefreshCode
 * replaces the current flow client using the stored client name, so it only works after the client
 * details have loaded.
 */
@file:Suppress("RedundantSuspendModifier")

package com.cyvelin.auth.tv.ui

import androidx.lifecycle.viewModelScope
import com.cyvelin.auth.OpenPassException
import com.cyvelin.auth.OpenPassManager
import com.cyvelin.auth.OpenPassManagerState
import com.cyvelin.auth.data.LogoType
import com.cyvelin.auth.data.logoForType
import com.cyvelin.auth.flow.DeviceAuthorizationFlowClient
import com.cyvelin.auth.flow.DeviceAuthorizationFlowState
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class TvAuthViewModel(
  private val clientId: String?,
  private val manager: OpenPassManager,
  private val flowFactory: (String, OpenPassManager) -> DeviceAuthorizationFlowClient
) : BasicViewModel<TvScreenAction, TvAuthState, TvAuthSideEffect>() {

  /**
   * Supplies the default factory that builds a real DeviceAuthorizationFlowClient, while the
   * primary constructor lets another factory be passed in.
   */
  constructor(clientId: String?, manager: OpenPassManager) : this(clientId, manager, { id, man -> DeviceAuthorizationFlowClient(id, man) })

  private val _viewState: MutableStateFlow<TvAuthState>
  override val viewState: StateFlow<TvAuthState>

  private val _navigationEffect = MutableSharedFlow<TvAuthSideEffect>()
  override val sideEffect: SharedFlow<TvAuthSideEffect> = _navigationEffect.asSharedFlow()

  /**
   * Holds the flow client in use. It is replaced on each sign-in and cancelled before a refresh
   * and when the ViewModel is cleared.
   */
  private var client: DeviceAuthorizationFlowClient? = null

  // Group these into an object?
  private var clientName: String? = null
  /**
   * Both stay null until the client details load, so an error before that carries no name or logo.
   */
  private var clientLogoUri: String? = null

  init {
    // Stays in the loading state until a device code or an error replaces it.
    _viewState = MutableStateFlow(TvAuthState.LoadingState())
    viewState = _viewState.asStateFlow()

    // Keep track of the OpenPassManagerState to know when the user is signed in.
    viewModelScope.launch {
      // Runs alongside the sign-in flow for the scope's lifetime. Signed-in navigation is driven
      // from here, not from the flow's Complete state.
      manager.state.collect { managerState ->
        when (managerState) {
          is OpenPassManagerState.SignedIn -> _navigationEffect.emit(TvAuthSideEffect.UserSignedIn(managerState.tokens))
          is OpenPassManagerState.Error -> onError(managerState.error)
          // Ignore other states.
          else -> {
            // Do Nothing
          }
        }
      }
    }

    viewModelScope.launch {
      loadClientDetails()
    }
  }

  /**
   * The old client is cancelled and cleared before the new coroutine starts another sign-in.
   */
  override fun processAction(action: TvScreenAction) {
    // Cancel any existing processes
    client?.cancel()
    client = null

    viewModelScope.launch {
      when (action) {
        is TvScreenAction.RefreshCode -> {
          val name = clientName
          // If the details never loaded, a refresh shows an error instead of starting a flow.
          if (name != null) {
            signIn(name)
          } else {
            onError(IllegalStateException(ERROR_MISSING_CLIENT_NAME))
          }
        }
      }
    }
  }

  override fun onCleared() {
    // Always cancel the device authorization flow when the ViewModel is cleared.
    client?.cancel()
    client = null
  }

  /**
   * Loads the details about the client identified by [clientId].
   *
   * - Moves the ViewState to an error state if the details can't be loaded.
   * - Starts the sign in flow if the details can be loaded.
   */
  private suspend fun loadClientDetails() {
    if (clientId != null) {
      try {
        val details = manager.getClientDetails(clientId)
        clientName = details.name
        clientLogoUri = details.logoForType(LogoType.PNG)?.url

        // signIn suspends while it collects the flow state, so this call returns only when that
        // collection ends. Exceptions other than OpenPassException are not caught here.
        signIn(details.name)
      } catch (e: OpenPassException) {
        onError(e)
      }
    } else {
      onError(IllegalStateException(ERROR_NO_CLIENT_ID))
    }
  }

  /**
   * Starts the sign in flow using the Device Authorization Grant.
   */
  private suspend fun signIn(clientName: String) {
    if (clientId != null) {
      // The field is set so processAction and onCleared can cancel this client. The local copy
      // gives a non-null reference that can be smart-cast.
      client = flowFactory(clientId, manager)
      val client = client

      if (client != null) {
        // The code is requested first. Its results arrive through the state collected below.
        client.fetchDeviceCode()
        client.state.collect { state ->
          when (state) {
            is DeviceAuthorizationFlowState.Initialized -> {
              // Do nothing
            }
            is DeviceAuthorizationFlowState.DeviceCodeAvailable -> {
              _viewState.update {
                TvAuthState.UserCodeAvailableState(
                  clientName,
                  clientLogoUri,
                  state.deviceCode.userCode,
                  state.deviceCode.verificationUri,
                  state.deviceCode.verificationUriComplete ?: state.deviceCode.verificationUri,
                  state.deviceCode.verificationUri.removePrefix(URI(state.deviceCode.verificationUri).scheme + "://"),
                  state.deviceCode.expiresTimeMs
                )
              }
            }
            is DeviceAuthorizationFlowState.DeviceCodeExpired -> {
              // The expired state keeps the loaded name and logo.
              _viewState.update { TvAuthState.UserCodeExpiredState(clientName, clientLogoUri) }
            }
            is DeviceAuthorizationFlowState.Error -> _viewState.update { TvAuthState.ErrorState(state.error, clientName, clientLogoUri) }
            is DeviceAuthorizationFlowState.Complete -> {
            }
          }
        }
      }

    } else {
      onError(IllegalStateException(ERROR_NO_CLIENT_ID))
    }
  }

  private fun onError(thrown: Throwable) {
    // Replaces whatever state is showing, including a displayed code.
    _viewState.update { TvAuthState.ErrorState(thrown, clientName, clientLogoUri) }
  }

  private companion object {
    private const val ERROR_NO_CLIENT_ID = "No Client ID Provided"
    private const val ERROR_MISSING_CLIENT_NAME = "No Client Name"
  }

}
