package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

/**
 * Tells in a snackbar that [name] [version] could not be launched, with the reason [error] gives.
 */
internal suspend fun ToolsListViewModel.showGenericLaunchError(name: String, version: String, error: Exception) {
    val i18n = i18n.value
    snackbarManager.showSnackbar(
        SnackbarInfo(i18n.tr("Could not launch {{tool}}", "tool" to "$name $version"), error.message.orEmpty())
    )
}
