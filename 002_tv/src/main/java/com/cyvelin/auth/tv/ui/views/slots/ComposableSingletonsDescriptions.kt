/*
 * Wraps calls to the description composables in three internal lambdas; only the first takes
 * arguments, a full-width modifier and a sample address.
 */
package com.cyvelin.auth.tv.ui.views.slots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// The composables of Descriptions.kt, each rendered with sample values.
object ComposableSingletonsDescriptions {

    /**
     * Here the modifier comes before the address, unlike the action samples, where the modifier
     * comes last.
     */
    internal val deviceCodeAvailableDescription: @Composable () -> Unit = {
        DeviceCodeAvailableDescription(
            Modifier.fillMaxWidth(),
            "https://localhost/device"
        )
    }

    internal val deviceCodeExpiredDescription: @Composable () -> Unit = {
        DeviceCodeExpiredDescription()
    }

    internal val errorDescription: @Composable () -> Unit = {
        ErrorDescription()
    }

}
