package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.NewIndicator

/**
 * Cache of global lambda objects containing only static code and parameters
 */
object `ComposableSingletons$ToolsListKt` {
  /**
   * Shared lambda that shows the tools loading message in an animated-visibility scope.
   */
  internal val `lambda$2132377852`: @Composable AnimatedVisibilityScope.() -> Unit = {
    ToolsLoadingMessage()
  }

  /**
   * Shared lambda that draws the new indicator.
   */
  internal val `lambda$1221824842`: @Composable () -> Unit = {
    NewIndicator()
  }
}
