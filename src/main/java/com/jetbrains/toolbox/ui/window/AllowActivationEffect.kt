/*
 * Calls allowActivation on the scope's window only when it receives true; false does nothing.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope
import com.jetbrains.toolbox.desktop.allowActivation
import kotlinx.coroutines.CoroutineScope

private class AllowActivationEffect(private val thisContainer: WindowScope) {

  suspend operator fun invoke(scope: CoroutineScope, it: Boolean) {
    if (it) allowActivation(thisContainer.window)
  }
}
