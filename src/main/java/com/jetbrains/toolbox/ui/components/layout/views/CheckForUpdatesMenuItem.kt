/*
 * Asks the main menu view model to schedule a refresh of all environments, tagging it as a user
 * request from the check-for-updates menu item.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel

suspend fun CheckForUpdatesMenuItem(mainMenuViewModel: MainMenuViewModel) {
    mainMenuViewModel.scheduleAllEnvironmentsRefresh(ModelUpdateReason.USER_REQUEST("CHECK_FOR_UPDATES_MENU_ITEM"))
}
