/*
 * Builds the "Check for Updates" UI action. Its callback launches a coroutine that asks the main
 * menu view model to schedule a refresh of all environments, tagged as a user request.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import kotlinx.coroutines.launch

fun checkForUpdatesAction(toolboxAppViewManager: ToolboxAppViewManager): Action =
  buildAction(UIActions.checkForUpdates, trl("Check for Updates")) {
    callback {
      // Launching lets the callback return at once instead of waiting for the refresh to be
      // scheduled.
      coroutineScope.launch {
        toolboxAppViewManager.mainMenuViewModel().scheduleAllEnvironmentsRefresh(ModelUpdateReason.USER_REQUEST("action"))
      }
    }
  }
