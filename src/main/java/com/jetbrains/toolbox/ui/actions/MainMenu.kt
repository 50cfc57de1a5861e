/*
 * Builds the application's four top-level menus, App, View, Window and Help. Each is a titled
 * sub-menu of actions from UIActions, and separators split each one into groups of related
 * entries. Titles go through trl, so they are shown translated.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.ActionItem

/**
 * The application's main menu: the macOS menu bar and the hamburger menu elsewhere. Actions that
 * are hidden in the current context drop out of the menus.
 */
object MainMenu {
  /**
   * Builds a new list on each call; entries appear in the order written here.
   */
  fun all(): List<ActionItem.Sub> = listOf(
    ActionItem.Sub("App".trl(), listOf(
      ActionItem.Item(UIActions.navigateToSettings),
      ActionItem.Item(UIActions.checkForUpdates),
      ActionItem.Separator,
      ActionItem.Item(UIActions.quitApp),
    )),
    ActionItem.Sub("View".trl(), listOf(
      ActionItem.Item(UIActions.zoomIn),
      ActionItem.Item(UIActions.zoomOut),
      ActionItem.Item(UIActions.zoomReset),
      ActionItem.Separator,
      ActionItem.Item(UIActions.toggleSidebar),
    )),
    ActionItem.Sub("Window".trl(), listOf(
      ActionItem.Item(UIActions.windowMinimize),
      ActionItem.Item(UIActions.windowFill),
      ActionItem.Item(UIActions.windowCenter),
      ActionItem.Separator,
      ActionItem.Item(UIActions.windowLeftHalf),
      ActionItem.Item(UIActions.windowRightHalf),
      ActionItem.Item(UIActions.windowTopHalf),
      ActionItem.Item(UIActions.windowBottomHalf),
    )),
    ActionItem.Sub("Help".trl(), listOf(
      ActionItem.Item(UIActions.helpPage),
      ActionItem.Item(UIActions.reportIssue),
      ActionItem.Separator,
      ActionItem.Item(UIActions.showLogs),
      ActionItem.Item(UIActions.collectLogs),
    )),
  )
}
