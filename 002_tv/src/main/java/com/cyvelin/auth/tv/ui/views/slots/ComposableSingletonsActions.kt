package com.cyvelin.auth.tv.ui.views.slots

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by Actions.kt.
object ComposableSingletonsActions {

    /**
     * The user code appears both alone and as the user_code query value of the third URL, so
     * change both together. Height is fixed at 400.dp.
     */
    internal val `lambda$1095142136`: @Composable () -> Unit = { ->
        DeviceCodeActions(
            "7833-2263",
            "http://localhost:8080/device",
            "http://localhost:8080/device?user_code=7833-2263",
            Modifier.height(400.dp)
        )
    }

    internal val `lambda$-1042540129`: @Composable () -> Unit = { ->
        DeviceCodeRefreshActions()
    }

    internal val `lambda$555183483`: @Composable () -> Unit = { ->
        RetryErrorActions()
    }

}
