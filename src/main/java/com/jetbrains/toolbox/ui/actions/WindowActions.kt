package com.jetbrains.toolbox.ui.actions

import androidx.compose.ui.window.WindowPlacement
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import com.jetbrains.toolbox.ui.window.WindowRegion
import com.jetbrains.toolbox.ui.window.WindowStateEntity
import com.jetbrains.toolbox.ui.window.centerMainWindowOnScreen
import com.jetbrains.toolbox.ui.window.moveMainWindowToRegion
import fleet.kernel.change
import kotlinx.coroutines.launch

/** Provides a [KnownWindowIds.mainWindow] {@link Action} that will minimize the current window. */
fun minimizeAction(): Action {
  return buildAction(UIActions.windowMinimize, trl("Minimize")) {
    shortcut(CommonTrigger.WindowMinimize)
    val windowId = required(UIDataKeys.windowId)
    dynamic {
      // The action is hidden for every window except the main one. The same check repeats in each
      // action below.
      isHidden = getValue(windowId) != KnownWindowIds.mainWindow
      callback {
        // The change runs in a launched coroutine, so the callback returns before the window state
        // is updated.
        coroutineScope.launch {
          change {
            // If the window has no state entity, the minimize request is dropped without an error.
            WindowStateEntity.getOrNull(getValue(windowId))?.setMinimized(this, true)
          }
        }
      }
    }
  }
}

/**
 * Provides a [KnownWindowIds.mainWindow] {@link Action} that will either maximize (fill up) or
 * restore (un-maximize) the current window.
 */
fun fillAction(): Action {
  return buildAction(UIActions.windowFill, trl("Fill")) {
    shortcut(CommonTrigger.WindowFill)
    val windowId = required(UIDataKeys.windowId)
    dynamic {
      isHidden = getValue(windowId) != KnownWindowIds.mainWindow
      val state = WindowStateEntity.getOrNull(getValue(windowId))
      // Label reflects what the action will do: restore a maximized window, otherwise fill.
      val isMaximized = state?.placement == WindowPlacement.Maximized
      setName(when (isMaximized) {
        true -> trl("Restore")
        else -> trl("Fill")
      })
      callback {
        coroutineScope.launch {
          change {
            // Reads the state again inside the transaction, so the toggle acts on the placement at
            // that moment rather than the one the label was computed from. If the window has no
            // state entity, nothing changes.
            val windowState = WindowStateEntity.getOrNull(getValue(windowId)) ?: return@change
            val isCurrentlyFillingWindow = windowState.placement == WindowPlacement.Maximized
            windowState.setPlacement(this, when {
              // Only a maximized window is restored to floating. Any other placement, including
              // fullscreen, becomes maximized.
              isCurrentlyFillingWindow -> WindowPlacement.Floating
              else -> WindowPlacement.Maximized
            })
          }
        }
      }
    }
  }
}

/**
 * Provides a [KnownWindowIds.mainWindow] {@link Action} that will center the current window on its
 * screen.
 */
fun centerAction(): Action {
  return buildAction(UIActions.windowCenter, trl("Center")) {
    shortcut(CommonTrigger.WindowCenter)
    val windowId = required(UIDataKeys.windowId)
    dynamic {
      isHidden = getValue(windowId) != KnownWindowIds.mainWindow
      callback {
        coroutineScope.launch {
          change {
            // This moves the main window directly rather than the one named by windowId. The
            // isHidden check above shows the action only for the main window.
            centerMainWindowOnScreen()
          }
        }
      }
    }
  }
}

/**
 * Provides a [KnownWindowIds.mainWindow] {@link Action} that will move the current window to fill
 * the left half of its screen.
 */
fun leftHalfAction(): Action {
  return buildAction(UIActions.windowLeftHalf, trl("Left")) {
    shortcut(CommonTrigger.WindowLeftHalf)
    val windowId = required(UIDataKeys.windowId)
    dynamic {
      isHidden = getValue(windowId) != KnownWindowIds.mainWindow
      callback {
        coroutineScope.launch {
          change {
            moveMainWindowToRegion { screen ->
              WindowRegion(screen.left, screen.top, screen.width / 2, screen.height)
            }
          }
        }
      }
    }
  }
}

/**
 * Provides a [KnownWindowIds.mainWindow] {@link Action} that will move the current window to fill
 * the right half of its screen.
 */
fun rightHalfAction(): Action {
  return buildAction(UIActions.windowRightHalf, trl("Right")) {
    shortcut(CommonTrigger.WindowRightHalf)
    val windowId = required(UIDataKeys.windowId)
    dynamic {
      isHidden = getValue(windowId) != KnownWindowIds.mainWindow
      callback {
        coroutineScope.launch {
          change {
            // The right half starts where the left half ends. With left 100 and width 1920, it
            // starts at x 1060 and is 960 wide.
            moveMainWindowToRegion { screen ->
              WindowRegion(screen.left + screen.width / 2, screen.top, screen.width / 2, screen.height)
            }
          }
        }
      }
    }
  }
}

/**
 * Provides a [KnownWindowIds.mainWindow] {@link Action} that will move the current window to fill
 * the top half of its screen.
 */
fun topHalfAction(): Action {
  return buildAction(UIActions.windowTopHalf, trl("Top")) {
    shortcut(CommonTrigger.WindowTopHalf)
    val windowId = required(UIDataKeys.windowId)
    dynamic {
      isHidden = getValue(windowId) != KnownWindowIds.mainWindow
      callback {
        coroutineScope.launch {
          change {
            moveMainWindowToRegion { screen ->
              WindowRegion(screen.left, screen.top, screen.width, screen.height / 2)
            }
          }
        }
      }
    }
  }
}

/**
 * Provides a [KnownWindowIds.mainWindow] {@link Action} that will move the current window to fill
 * the bottom half of its screen.
 */
fun bottomHalfAction(): Action {
  return buildAction(UIActions.windowBottomHalf, trl("Bottom")) {
    shortcut(CommonTrigger.WindowBottomHalf)
    val windowId = required(UIDataKeys.windowId)
    dynamic {
      isHidden = getValue(windowId) != KnownWindowIds.mainWindow
      callback {
        coroutineScope.launch {
          change {
            // The bottom half starts where the top half ends. With top 0 and height 1080, it
            // starts at y 540 and is 540 tall.
            moveMainWindowToRegion { screen ->
              WindowRegion(screen.left, screen.top + screen.height / 2, screen.width, screen.height / 2)
            }
          }
        }
      }
    }
  }
}
