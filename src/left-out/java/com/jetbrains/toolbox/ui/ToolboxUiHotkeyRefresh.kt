/*
 * Schedules a refresh of all environments through the main menu view model, as a user request.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ui.navigation.Navigator

internal suspend fun ToolboxUi.refreshAllEnvironmentsFromHotkey(navigator: Navigator) {
    val mainMenuViewModel = toolboxAppViewManager.mainMenuViewModel()
    // The reason text carries the id of the screen shown when the hotkey fired.
    mainMenuViewModel.scheduleAllEnvironmentsRefresh(ModelUpdateReason.USER_REQUEST("HOTKEY_FROM_SCREEN_${navigator.current.value.id}"))
}
