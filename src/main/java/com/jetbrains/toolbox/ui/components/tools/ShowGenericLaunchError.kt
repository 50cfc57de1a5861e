package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.launch

/**
 * Tells in a snackbar that [name] [version] could not be launched, with the reason [error] gives.
 */
internal suspend fun ToolsListViewModel.showGenericLaunchError(name: String, version: String, error: Exception) {
    val i18n = i18n.value
    snackbarManager.showSnackbar(
        SnackbarInfo(i18n.tr("Could not launch {{tool}}", "tool" to "$name $version"), error.message.orEmpty())
    )
}

/**
 * Tells in a snackbar that [toolId] ([toolVersion], when given) is disabled and cannot be launched. Runs in the view
 * model's scope, so a click handler can call it.
 */
internal fun ToolsListViewModel.showDisabledToolLaunchError(toolId: String, toolVersion: String? = null) {
    val i18n = i18n.value
    val tool = listOfNotNull(toolId, toolVersion).joinToString(" ")
    coroutineScope.launch {
        snackbarManager.showSnackbar(
            SnackbarInfo(i18n.tr("Could not launch {{tool}}", "tool" to tool), i18n.tr("The tool is disabled."))
        )
    }
}
