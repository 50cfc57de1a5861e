package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.ui.navigation.Navigator

/**
 * Goes back one navigation step, suspending until back returns.
 */
suspend fun navigateBackFromAppSettings(navigator: Navigator) {
  navigator.back()
}
