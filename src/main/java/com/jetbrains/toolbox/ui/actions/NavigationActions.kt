/*
 * Builds two navigation UI actions, one for Settings and one for the Kitchen Sink screen. Each
 * declares the optional navigationAllowed data key and reads it inside a dynamic block to set its
 * enabled state. Their callbacks launch coroutines that ask the first shown window in the pool to
 * navigate. Only the Settings action logs a usage counter and falls back to a main-window
 * navigation request.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.navigation.requestMainWindowNavigation
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen
import fleet.kernel.change
import kotlinx.coroutines.launch

fun navigateToSettingsAction(statisticsManager: StatisticsManager, navigableWindowsPool: NavigableWindowsPool): Action =
  buildAction(UIActions.navigateToSettings, trl("Settings")) {
    val navigationAllowed = optional(UIDataKeys.navigationAllowed)
    dynamic {
      // The optional key may be absent. Only an explicit false disables the action, and null counts
      // as allowed.
      enabled = getValue(navigationAllowed) != false
      callback {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
          action = FusEnums.UIAction.OPEN
          // Every run of this callback is counted as an open from a hotkey.
          generator = FusEnums.UIGenerator.HOTKEY
        }
        coroutineScope.launch {
          navigableWindowsPool.performOnFirstShown { it.navigate(Screen.Settings()) }.orElse {
            // No shown window could navigate, so ask the main window to open the settings
            coroutineScope.launch {
              // The fallback request runs inside a change block and asks for the settings screen
              // on its general tab.
              change {
                requestMainWindowNavigation("settings", params = mapOf("tab" to "general"))
              }
            }
          }
        }
      }
    }
  }

fun navigateToKitchenSinkAction(settingsManager: SettingsManager, navigableWindowsPool: NavigableWindowsPool): Action =
  buildAction(UIActions.navigateToKitchenSink, notr("Kitchen Sink")) {
    val navigationAllowed = optional(UIDataKeys.navigationAllowed)
    dynamic {
      // This action also needs the internal setting on. With the key null and internal on, it is
      // enabled; with internal off, it stays disabled whatever the key holds.
      enabled = getValue(navigationAllowed) != false && settingsManager.settings.value.internal.enabled
      callback {
        coroutineScope.launch {
          // No fallback is chained here, so if no shown window handles the call, nothing
          // navigates.
          navigableWindowsPool.performOnFirstShown {
            it.navigate(Screen.KitchenSink)
          }
        }
      }
    }
  }
