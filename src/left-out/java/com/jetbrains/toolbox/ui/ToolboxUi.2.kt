/*
 * Builds the main Toolbox window body and wires up its keyboard shortcuts. MainContent hosts
 * dialogs, draws the main screen, runs a one-off effect for the initial screen, then registers
 * actions. RegisterActions builds an action scope from the class's coroutine scope plus the
 * Rhizome context, and an action context that carries a window id when one is known. Both are
 * wrapped in updated state so shortcut handlers registered once still read current values.
 * Navigation shortcuts are registered again when wide mode or the derived settings change, while
 * the update check, quit and zoom shortcuts are registered once.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.ex.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.ex.compose.input.LocalKeyEventHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.checkForUpdates
import com.jetbrains.toolbox.ui.navigation.quitApp
import com.jetbrains.toolbox.ui.navigation.zoomIn
import com.jetbrains.toolbox.ui.navigation.zoomOut
import com.jetbrains.toolbox.ui.navigation.zoomReset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToolboxUi(
    private val settingsManager: SettingsManager,
    private val lifecycleTracker: AppLifecycleTracker,
    val toolboxAppViewManager: ToolboxAppViewManager,
    val coroutineScope: CoroutineScope,
) {
    @Composable
    private fun MainContent(initialScreen: Screen) {
        val navigator = LocalNavigator.current
        // The dialog callback gets the settings view model for the class scope and asks it to show
        // the log files.
        DialogHost { toolboxAppViewManager.settingsViewModel(coroutineScope).onShowLogFilesClick() }
        MainScreenBody()
        // Keyed on initialScreen, so the effect runs again only when a different initial screen is
        // passed, not on every recomposition.
        LaunchedEffect(initialScreen) {
            mainContentEffect(initialScreen, navigator)
        }
        RegisterActions(initialScreen.allowNavigation)
    }

    @Composable
    private fun RegisterActions(allowNavigation: Boolean) {
        val window = LocalWindowDescriptor.current
        val navigator = LocalNavigator.current
        val keyEventHandler = LocalKeyEventHandler.current
        val actionContext = LocalActionContext.current
        val globalsScope = LocalRhizomeContext.current
        // A new scope is built on each recomposition, so rememberUpdatedState keeps the latest one
        // for the handlers registered once below.
        val actionScope = CoroutineScope(coroutineScope.coroutineContext + globalsScope)
        val actionScopeState = rememberUpdatedState(actionScope)
        // An existing window id in the context is kept. Otherwise the navigator's id is added, and
        // if the navigator has none the context is used unchanged.
        val baseActionContext = if (actionContext.contains(UIDataKeys.windowId)) {
            actionContext
        } else {
            navigator.windowId?.let { actionContext.with(UIDataKeys.windowId, it) } ?: actionContext
        }
        val actionContextState = rememberUpdatedState(baseActionContext)
        val wideMode = LocalWideMode.current
        if (allowNavigation) {
            // remember keeps one mapped flow across recompositions, so collectAsState does not
            // subscribe to a fresh flow each time.
            val partialSettingsFlow = remember {
                settingsManager.settings.mapState { it.partialInternalSettingsOf() }
            }
            val partialSettings by partialSettingsFlow.collectAsState()
            LaunchedEffect(wideMode, partialSettings) {
                registerNavigationActions(navigator, wideMode, keyEventHandler, partialSettings)
            }
        }
        // The Unit key means these shortcuts are registered once while this composable stays in
        // composition.
        LaunchedEffect(Unit) {
            addShortcut(keyEventHandler, checkForUpdates) {
                coroutineScope.launch { navigator.runCheckForUpdates() }
                true
            }
            addShortcut(keyEventHandler, quitApp) {
                // The window is hidden before the exit request is sent.
                window.isVisible = false
                lifecycleTracker.uiExitRequest("Quit App shortcut invoked")
                true
            }

            globalsScope.registerActionShortcut(actionContextState, actionScopeState, keyEventHandler, zoomIn, actionId = UIActions.zoomIn)
            // Each alias is bound to the same zoom-in action id. Zoom out and zoom reset get only
            // their main shortcut.
            for (alias in zoomIn.aliases) {
                globalsScope.registerActionShortcut(actionContextState, actionScopeState, keyEventHandler, alias, actionId = UIActions.zoomIn)
            }
            globalsScope.registerActionShortcut(actionContextState, actionScopeState, keyEventHandler, zoomOut, actionId = UIActions.zoomOut)
            globalsScope.registerActionShortcut(actionContextState, actionScopeState, keyEventHandler, zoomReset, actionId = UIActions.zoomReset)
        }
    }
}
