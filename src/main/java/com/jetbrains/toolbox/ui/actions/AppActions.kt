/*
 * Builds two Quit actions; each hides the window in a coroutine and asks the lifecycle tracker to
 * exit, passing its own reason string. The first answers the QuitApp shortcut. The second reads
 * the window id from the action data.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import kotlinx.coroutines.launch

fun quitAppAction(
    windowManager: WindowManager,
    lifecycleTracker: AppLifecycleTracker
): Action {
    return buildAction(UIActions.quitApp, trl("Quit")) {
        shortcut(CommonTrigger.QuitApp)
        callback {
            // The hide is launched and not awaited, so the exit request below is made right away.
            coroutineScope.launch {
                windowManager.hideWindow()
            }
            lifecycleTracker.uiExitRequest("Quit App action")
        }
    }
}

fun widgetQuitAction(
    windowManager: WindowManager,
    lifecycleTracker: AppLifecycleTracker,
): Action {
    return buildAction(UIActions.widgetQuit, trl("Quit")) {
        val windowId = required(UIDataKeys.windowId)
        dynamic {
            // This action is hidden for any window id other than the tray widget's.
            isHidden = getValue(windowId) != KnownWindowIds.trayWidget
            callback {
                coroutineScope.launch {
                    windowManager.hideWindow()
                }
                lifecycleTracker.uiExitRequest("Quit in widget Main Menu clicked")
            }
        }
    }
}
