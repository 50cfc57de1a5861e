/*
 * Forwards internal dialog requests to the dialog manager. The new-parameter dialog reads the
 * current provider-names value from the StateFlow at call time. It then wraps the namespace and
 * key pair it gets back in a ParameterResult.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.InternalDialogService
import com.jetbrains.toolbox.gateway.ParameterResult
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.flow.StateFlow

class InternalDialogServiceImpl(
  private val dialogManager: DialogManager,
  private val providerNames: StateFlow<String>,
) : InternalDialogService {
  override suspend fun showEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean {
    return dialogManager.showSshEnvironmentAdditionDialog(host, user, port)
  }

  override suspend fun showAddNewParameterDialog(title: LocalizableString): ParameterResult {
    val (namespace, key) = dialogManager.showNewParameterDialog(title, providerNames.value)
        ?: error("Failed to show new parameter dialog")
    return ParameterResult(namespace = namespace, key = key)
  }
}
