package com.cyvelin.auth.tv.ui.views

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import com.cyvelin.auth.data.OpenPassTokens
import com.cyvelin.auth.tv.ui.TvAuthSideEffect
import com.cyvelin.auth.tv.ui.TvAuthState
import com.cyvelin.auth.tv.ui.TvAuthViewModel
import com.cyvelin.auth.tv.ui.TvScreenAction
import com.cyvelin.auth.tv.ui.utils.collectAsEffect
import com.cyvelin.auth.tv.ui.views.components.LoadingView
import com.cyvelin.auth.tv.ui.views.components.LogoContainer
import com.cyvelin.auth.tv.ui.views.slots.DeviceCodeActions
import com.cyvelin.auth.tv.ui.views.slots.DeviceCodeAvailableDescription
import com.cyvelin.auth.tv.ui.views.slots.DeviceCodeExpiredDescription
import com.cyvelin.auth.tv.ui.views.slots.DeviceCodeRefreshActions
import com.cyvelin.auth.tv.ui.views.slots.ErrorDescription
import com.cyvelin.auth.tv.ui.views.slots.ErrorTitle
import com.cyvelin.auth.tv.ui.views.slots.LogInClientTitle
import com.cyvelin.auth.tv.ui.views.slots.RetryErrorActions

/**
 * Authentication screen for the device authorization flow on Android TV.
 *
 * Visual hierarchy: a transparent upper half and a lower half on the surface colour, which shows
 * either a [LoadingView] or a [TvAuthContainer] with:
 *  - [LogoContainer]: logo of the client
 *  - [LogInClientTitle] or [ErrorTitle]: title for the current state
 *  - [DeviceCodeAvailableDescription], [DeviceCodeExpiredDescription] or [ErrorDescription]
 *  - Actions in different states
 *    -  [DeviceCodeActions] : used within states where device code is valid
 *    -  [DeviceCodeRefreshActions]  : used within states where device code is expired
 *    -  [RetryErrorActions]: used within states where device code has error
 *
 * The result is reported through [onAuthComplete] once the exit animation has finished.
 */
@Composable
internal fun TvAuthScreen(
    viewModel: TvAuthViewModel,
    onAuthComplete: (tokens: OpenPassTokens?, error: String?) -> Unit = { _, _ -> }
) {
    val currentViewState = viewModel.viewState.collectAsState()

    // Starts hidden with target visible so the enter animation plays on first composition. Because
    // current and target differ, the screen is not idle here, so the result check below does not
    // fire at start.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    val authError = remember {
        mutableStateOf<Throwable?>(null)
    }
    val isAuthCancelled = remember {
        mutableStateOf<Boolean>(false)
    }
    val authResult = remember {
        mutableStateOf<OpenPassTokens?>(null)
    }
    // Marks the flow as cancelled and hides the screen
    val onCancel = {
        isAuthCancelled.value = true
        visibleState.targetState = false // Will trigger the exit animation because of AnimatedVisibility
    }

    // The slide offsets are half the full height. For example, on a 1080 px tall screen it enters
    // from 540 px down and exits 540 px down over 150 ms.
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(
            initialOffsetY = { fullHeight -> fullHeight / 2 }
        ) + fadeIn(),
        exit = slideOutVertically(
            animationSpec = tween(150),
            targetOffsetY = { fullHeight -> fullHeight / 2 }
        ) + fadeOut()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Transparent upper half of the screen
            Spacer(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color.Transparent)
            )

            // Slide-up screen effect
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
            ) {
                // Cleared on every pass through this block so that only an error from the current
                // view state is kept. A later non-error state drops any earlier error.
                authError.value = null

                when (val state = currentViewState.value) {
                    is TvAuthState.LoadingState -> {
                        LoadingView()
                    }

                    else -> {
                        // Error, expired and available states all share this container. Only the
                        // title, description and actions change, so each of these states must
                        // provide a client name and logo URI.
                        if (state is TvAuthState.ErrorState) {
                            authError.value = state.thrown
                        }

                        TvAuthContainer(
                            // Logo
                            logo = {
                                LogoContainer(clientLogoUri = state.clientLogoUri)
                            },
                            // Title
                            title = {
                                if (state is TvAuthState.ErrorState) {
                                    ErrorTitle()
                                } else {
                                    LogInClientTitle(
                                        clientName = state.clientName
                                    )
                                }
                            },
                            // Description
                            content = {
                                when (state) {
                                    is TvAuthState.UserCodeAvailableState -> {
                                        DeviceCodeAvailableDescription(userVerificationUri = state.userVerificationUri)
                                    }

                                    is TvAuthState.UserCodeExpiredState -> {
                                        DeviceCodeExpiredDescription()
                                    }

                                    is TvAuthState.ErrorState -> {
                                        ErrorDescription()
                                    }

                                    else -> {}
                                }
                            },
                            // Actions
                            actions = {
                                when (state) {
                                    is TvAuthState.UserCodeAvailableState -> {
                                        DeviceCodeActions(
                                            userCode = state.userCode,
                                            verificationUri = state.verificationUri,
                                            verificationUriComplete = state.verificationUriComplete
                                        )
                                    }

                                    is TvAuthState.UserCodeExpiredState -> {
                                        // The expired code and the error state both request a
                                        // fresh code through the same action. Go back ends the
                                        // flow as cancelled.
                                        DeviceCodeRefreshActions(
                                            onRefresh = { viewModel.processAction(TvScreenAction.RefreshCode) },
                                            onCancel = onCancel
                                        )
                                    }

                                    is TvAuthState.ErrorState -> {
                                        RetryErrorActions(
                                            onRetry = { viewModel.processAction(TvScreenAction.RefreshCode) },
                                            onCancel = onCancel
                                        )
                                    }

                                    else -> {}
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    // Once the exit animation has finished, report the result
    val doneAndHidden = visibleState.isIdle && !visibleState.currentState
    // True only once the exit animation has settled with the screen hidden, so the result is never
    // reported while it is still visible or animating.
    if (doneAndHidden) {
        SideEffect {
            // Tokens are reported as null whenever the flow was cancelled. The error text is null
            // when there is no error or the throwable has no message.
            onAuthComplete(
                if (!isAuthCancelled.value) authResult.value else null,
                authError.value?.message
            )
        }
    }

    // System back behaves like the go back buttons and marks the flow as cancelled.
    BackHandler { onCancel() }
    // Any side effect from the view model ends the flow without cancelling it
    collectAsEffect(viewModel.sideEffect) { effect ->
        isAuthCancelled.value = false
        // Any side effect clears the cancelled flag, even one set by an earlier back press, keeps
        // the signed-in tokens as the result, and then starts the exit animation.
        when (effect) {
            is TvAuthSideEffect.UserSignedIn -> authResult.value = effect.tokens
        }
        visibleState.targetState = false
    }
}
