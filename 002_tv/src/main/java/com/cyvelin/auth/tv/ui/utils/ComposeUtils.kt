package com.cyvelin.auth.tv.ui.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.Flow

/**
 * Collects [flow] into [action] for as long as the calling composable is shown.
 */
@Composable
internal fun <T> collectAsEffect(flow: Flow<T>, action: suspend (T) -> Unit) {
    LaunchedEffect(flow) {
        flow.collect(action)
    }
}
