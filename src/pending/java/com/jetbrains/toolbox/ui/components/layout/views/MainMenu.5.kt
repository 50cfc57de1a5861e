package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import com.jetbrains.toolbox.ex.compose.localWindowDescriptor
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localLifecycleTracker
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.localTrayIconManager
import com.jetbrains.toolbox.ui.localWideMode
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.decorations.LocalHighlightController

/**
 * Builds the general main menu items: Settings, Help, Check for updates and,
 * unless the tray icon is available in wide mode, a separator followed by Quit.
 */
@Composable
private fun buildGeneralMenuItems(mainMenuViewModel: MainMenuViewModel): List<MenuItem> {
  val adaptiveHighlightController = LocalHighlightController.current
  val statisticsManager = localStatisticsManager.current
  val navigator = localNavigator.current
  val i18n = localI18n.current
  val wideMode = localWideMode.current
  val windowDescriptor = localWindowDescriptor.current
  val lifecycleTracker = localLifecycleTracker.current
  val isTrayIconInitialized = localTrayIconManager.current.isInitialized()
  val coroutineScope = rememberCoroutineScope()

  val settingsMenuItem = MenuItem(
    onClick = remember(statisticsManager, navigator) {
      {
        // Every item logs the shared mainMenu counter with its own flag. Settings and Help also
        // log selfSettings, told apart by selectedSettingsTabHelp.
        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isHelp = false }
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { selectedSettingsTabHelp = false }
        navigator.navigate(
          Screen.Settings()
        )
      }
    },
    label = i18n.tr("Settings"),
    id = "SETTINGS_MENU_ITEM",
    icon = { checked ->
      MinimalistIconButton(
        painter = painterResource(Icons.SETTINGS),
        contentDescription = i18n.tr("Settings"),
        checked = checked
      )
    }
  )

  val helpMenuItem = MenuItem(
    label = i18n.tr("Help"),
    id = "HELP_MENU_ITEM",
    onClick = remember(statisticsManager, adaptiveHighlightController, navigator) {
      {
        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isHelp = true }
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { selectedSettingsTabHelp = true }
        adaptiveHighlightController.request(FormFields.Help)
        navigator.navigate(Screen.Settings(tabId = SettingsTabs.About))
      }
    }
  )

  val updateCheckMenuItem = MenuItem(
    onClick = remember(statisticsManager, coroutineScope, mainMenuViewModel) {
      {
        statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isSelfUpdate = true }
        // The check runs in the composition-bound scope and is cancelled if this menu leaves
        // composition before it finishes.
        coroutineScope.launch {
          mainMenuViewModel.doSelfUpdateCheck(true)
        }
      }
    },
    label = i18n.tr("Check for updates"),

    id = "CHECK_FOR_UPDATES_MENU_ITEM",
    icon = { checked ->
      MinimalistIconButton(
        painter = painterResource(Icons.SETTINGS_CHECK_FOR_UPDATES),
        contentDescription = i18n.tr("Check for updates"),
        checked = checked
      )
    }
  )

  val menuItems = listOf(settingsMenuItem, helpMenuItem, updateCheckMenuItem)

  // Quit and its separator are dropped only when wide mode and an initialized tray icon hold
  // together. The remember inside this branch runs conditionally, so toggling either flag discards
  // its cached click handler.
  val systemSpecificItems = if (wideMode && isTrayIconInitialized) {
    listOf()
  } else {
    listOf(
      MenuSeparator(),
      MenuItem(
        onClick = remember(statisticsManager, windowDescriptor, lifecycleTracker) {
          {
            statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) { isQuit = true }
            // The window is hidden before the exit request is issued.
            windowDescriptor.setVisible(false)
            lifecycleTracker.uiExitRequest(lifecycleCause = "Quit in Main Menu clicked")
          }
        },
        label = i18n.tr("Quit"),
        id = "QUIT_MENU_ITEM",
        icon = { checked ->
          MinimalistIconButton(
            painter = painterResource(Icons.OUT),
            contentDescription = i18n.tr("Quit"),
            checked = checked
          )
        }
      )
    )
  }

  // The general items always come first, with the separator and Quit last when present.
  return menuItems + systemSpecificItems
}
