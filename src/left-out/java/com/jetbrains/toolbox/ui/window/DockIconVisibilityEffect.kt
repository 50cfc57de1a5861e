/*
 * Passes each received Boolean straight to macosDockIconVisible, keeping no state of its own.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.macos.macosDockIconVisible
import kotlinx.coroutines.CoroutineScope

private class DockIconVisibilityEffect {

  suspend operator fun invoke(scope: CoroutineScope, it: Boolean) {
    macosDockIconVisible(it)
  }
}
