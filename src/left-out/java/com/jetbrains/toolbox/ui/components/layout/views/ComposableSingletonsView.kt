/*
 * Keeps one composable lambda that draws NavigateBackLink; it is built once as an object field, so
 * every use shares the same instance.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambdas used by View.kt.
 */
object `ComposableSingletons$ViewKt` {
  internal val `lambda$-868888132`: @Composable () -> Unit =
    composableLambdaInstance(-868888132, false, @Composable { ->
      NavigateBackLink()
    }) as @Composable () -> Unit
}
