@file:JvmName("TvSignInFlowClientKt")

package com.cyvelin.auth.tv.flow

import androidx.activity.ComponentActivity
import com.cyvelin.auth.OpenPassManager

/**
 * The activity is both registry source and lifecycle owner, so call this before it is STARTED.
 */
fun ComponentActivity.newSignInFlow(
  clientId: String,
  manager: OpenPassManager
): TvSignInFlowClient = TvSignInFlowClient(
  clientId,
  manager,
  activityResultRegistry,
  this)
