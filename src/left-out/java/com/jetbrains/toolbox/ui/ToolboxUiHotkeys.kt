/*
 * Binds four hotkeys on a key event handler: back, settings, kitchen sink and gateway plugins.
 * Each handler returns true when it acted and false when it declined. The settings hotkey logs a
 * usage counter before navigating.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.State
import com.jetbrains.toolbox.ex.compose.input.KeyEventHandler
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.navigateBack
import com.jetbrains.toolbox.ui.navigation.navigateToGateway
import com.jetbrains.toolbox.ui.navigation.navigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.navigateToSettings
import kotlinx.coroutines.launch

internal fun ToolboxUi.registerHotkeys(keyEventHandler: KeyEventHandler, navigator: Navigator, wideMode: Boolean, partialInternalSettings: State<PartialInternalSettings>) {
    // Going back from the first screen hides the window unless it is in wide mode
    addShortcut(keyEventHandler, navigateBack) {
        // With no previous screen, and outside wide mode, hiding replaces navigation.
        val showHide = navigator.previousScreen == null && !wideMode
        if (showHide) {
            // Hiding runs in a launched coroutine, so the lambda returns true before the window is
            // hidden.
            coroutineScope.launch {
                hideWindowFromHotkey(this@registerHotkeys)
            }
        }
        showHide
    }
    addShortcut(keyEventHandler, navigateToSettings) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.HOTKEY
        }
        navigator.navigate(Screen.Settings())
        true
    }
    addShortcut(keyEventHandler, navigateToKitchenSink) {
        // Reading the State value here gets the flag at key press, not at registration.
        if (!partialInternalSettings.value.enabled) return@addShortcut false
        navigator.navigate(Screen.KitchenSink)
        true
    }
    addShortcut(keyEventHandler, navigateToGateway) {
        if (!partialInternalSettings.value.gateway) return@addShortcut false
        navigator.navigate(Screen.GatewayPlugins)
        true
    }
}
