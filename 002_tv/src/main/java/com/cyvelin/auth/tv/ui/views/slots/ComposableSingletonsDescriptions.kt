package com.cyvelin.auth.tv.ui.views.slots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable lambdas used by Descriptions.kt.
object ComposableSingletonsDescriptions {

    internal val `lambda$1742795722`: @Composable () -> Unit = { ->
        DeviceCodeAvailableDescription(
            Modifier.fillMaxWidth(),
            "https://localhost/device"
        )
    }

    internal val `lambda$-1139263142`: @Composable () -> Unit = { ->
        DeviceCodeExpiredDescription()
    }

    internal val `lambda$-590431060`: @Composable () -> Unit = { ->
        ErrorDescription()
    }

}
