/*
 * Builds actions that move the main window to a route. Each route action passes its id, localized
 * title and route string to navigateRouteAction; the provider action instead reads a plugin id
 * from the action context and targets "providers/<id>". Both kinds stay enabled unless the context
 * sets navigationAllowed to false, and their callbacks launch a coroutine that requests the
 * navigation inside a kernel change.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.navigation.requestMainWindowNavigation
import fleet.kernel.change
import kotlinx.coroutines.launch

fun navigateToToolsAction(): Action =
    navigateRouteAction(
        id = UIActions.navigateToTools,
        title = trl("Tools"),
        route = "tools",
    )

fun navigateToRecentsAction(): Action =
    navigateRouteAction(
        id = UIActions.navigateToRecents,
        title = trl("Recents"),
        route = "recents",
    )

fun navigateToLearnAction(): Action =
    navigateRouteAction(
        id = UIActions.navigateToLearn,
        title = trl("Learn"),
        route = "learn",
    )

fun navigateToGatewayPluginsAction(): Action =
    navigateRouteAction(
        id = UIActions.navigateToGatewayPlugins,
        title = trl("Plugins"),
        route = "plugins",
    )

fun navigateToWhatsNewAction(): Action =
    navigateRouteAction(
        id = UIActions.navigateToWhatsNew,
        title = trl("What's New"),
        route = "whats-new",
    )

fun navigateToGatewayProviderAction(): Action = buildAction(UIActions.navigateToGatewayProvider, trl("Open Provider")) {
    // required makes PluginRawId mandatory in the context; a plugin id "foo" leads to the route
    // "providers/foo".
    val pluginId = required(UIDataKeys.PluginRawId)
    val navAllowed = optional(UIDataKeys.navigationAllowed)
    dynamic {
        enabled = getValue(navAllowed) ?: true
        callback {
            coroutineScope.launch {
                navigateToGatewayPlugin(getValue(pluginId))
            }
        }
    }
}

private fun navigateRouteAction(id: ActionId, title: LocalizableString, route: String): Action =
    buildAction(id, title) {
        val navigationAllowed = optional(UIDataKeys.navigationAllowed)
        dynamic {
            // An absent navigationAllowed reads as null, and the Elvis default keeps the action
            // enabled; only an explicit false disables it.
            enabled = getValue(navigationAllowed) ?: true
            callback {
                // The callback only launches the coroutine, so it returns before the navigation
                // request is made.
                coroutineScope.launch {
                    requestNavigation(route)
                }
            }
        }
    }

/** Asks the main window to show [route]. */
private suspend fun requestNavigation(route: String) {
    // requestMainWindowNavigation runs with the change block as its receiver, so the request is
    // issued within that kernel change.
    change { requestMainWindowNavigation(route) }
}

/** Asks the main window to show the page of the provider that the plugin [pluginId] brings. */
private suspend fun navigateToGatewayPlugin(pluginId: String) {
    requestNavigation("providers/$pluginId")
}
