/*
 * Suspending menu action that asks the main menu view model to schedule a refresh of all
 * environments, tagged as a user request.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel

internal class CheckForUpdatesMenuItemAction(
    private val mainMenuViewModel: MainMenuViewModel
) {

    suspend operator fun invoke() {
        mainMenuViewModel.scheduleAllEnvironmentsRefresh(
            ModelUpdateReason.USER_REQUEST("CHECK_FOR_UPDATES_MENU_ITEM")
        )
    }
}
