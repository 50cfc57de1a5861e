/*
 * Reports each Boolean it receives, along with this window's info, to the compose window manager's
 * onWindowStateChange.
 */
package com.jetbrains.toolbox.ui.window

import kotlinx.coroutines.CoroutineScope

private class MinimizedStateEffect(
  private val composeWindowsService: ComposeWindowsService,
  private val windowInfo: WindowInfo
) {

  suspend operator fun invoke(scope: CoroutineScope, it: Boolean) {
    composeWindowsService.composeWindowManager.onWindowStateChange(windowInfo, it)
  }
}
