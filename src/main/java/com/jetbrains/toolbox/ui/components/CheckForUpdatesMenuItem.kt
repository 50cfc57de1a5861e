/*
 * Asks for a refresh of every environment, marked as a user request coming from the
 * check-for-updates menu item.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel

internal suspend fun checkForUpdatesMenuItem(mainMenuViewModel: MainMenuViewModel) {
  val reason = ModelUpdateReason.USER_REQUEST("CHECK_FOR_UPDATES_MENU_ITEM")
  mainMenuViewModel.scheduleAllEnvironmentsRefresh(reason)
}
