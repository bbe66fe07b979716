/*
 * Composable TV title texts for the login flow, both drawn with the theme's onSurface colour and
 * titleLarge style so the two titles look the same.
 */
package com.cyvelin.auth.tv.ui.views.slots

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.cyvelin.auth.InternalOpenPassApi
import com.cyvelin.auth.tv.R

@InternalOpenPassApi
@Composable
fun LogInClientTitle(
  clientName: String?,
) {
  // A null client name falls back to the generic login string; otherwise the name is formatted
  // into the op_log_in_to resource.
  val text = if (clientName == null) {
    stringResource(R.string.op_log_in)
  } else {
    stringResource(R.string.op_log_in_to, clientName)
  }

  Text(
    text = text,
    color = MaterialTheme.colorScheme.onSurface,
    style = MaterialTheme.typography.titleLarge,
  )
}

@InternalOpenPassApi
@Composable
fun ErrorTitle() {
  Text(
    text = stringResource(R.string.op_log_in_error),
    color = MaterialTheme.colorScheme.onSurface,
    style = MaterialTheme.typography.titleLarge,
  )
}
