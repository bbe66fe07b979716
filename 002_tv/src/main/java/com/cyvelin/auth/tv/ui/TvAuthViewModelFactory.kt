/*
 * Builds a TvAuthViewModel through the default constructor with the given client ID and manager,
 * whatever modelClass is requested.
 */
package com.cyvelin.auth.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cyvelin.auth.OpenPassManager

public class TvAuthViewModelFactory(
  private val clientId: String?,
  private val manager: OpenPassManager
): ViewModelProvider.Factory {

  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    return TvAuthViewModel(clientId, manager) as T
  }

}
