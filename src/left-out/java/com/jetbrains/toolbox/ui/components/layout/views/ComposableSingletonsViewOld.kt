/*
 * Holds two separate parameterless composable lambdas that both draw NavigateBackLink, each built
 * once with the object.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambdas used by ViewOld.kt.
 */
object `ComposableSingletons$ViewOldKt` {
  internal val `lambda$-739839444`: @Composable () -> Unit =
    composableLambdaInstance(-739839444, false, @Composable { ->
      NavigateBackLink()
    }) as @Composable () -> Unit

  /**
   * This lambda has the same content as the one above but its own key, so Compose treats the two
   * as different groups.
   */
  internal val `lambda$1207959953`: @Composable () -> Unit =
    composableLambdaInstance(1207959953, false, @Composable { ->
      NavigateBackLink()
    }) as @Composable () -> Unit
}
