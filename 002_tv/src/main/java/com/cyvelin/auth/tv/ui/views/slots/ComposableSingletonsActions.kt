/*
 * Wraps calls to the action composables in three internal lambdas with fixed arguments, so callers
 * can render them without supplying any data.
 */
package com.cyvelin.auth.tv.ui.views.slots

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The composables of Actions.kt, each rendered with sample values.
object ComposableSingletonsActions {

    /**
     * The same code appears on its own and again inside the third string's query, and the modifier
     * fixes the height at 400 dp.
     */
    internal val deviceCodeActions: @Composable () -> Unit = {
        DeviceCodeActions(
            "7833-2263",
            "http://localhost:8080/device",
            "http://localhost:8080/device?user_code=7833-2263",
            Modifier.height(400.dp)
        )
    }

    internal val deviceCodeRefreshActions: @Composable () -> Unit = {
        DeviceCodeRefreshActions()
    }

    internal val retryErrorActions: @Composable () -> Unit = {
        RetryErrorActions()
    }

}
