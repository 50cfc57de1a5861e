/*
 * Holds a single parameterless composable lambda that draws NavigateBackLink; it is created once
 * with the object and shared by every caller.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambdas used by ViewDetailHeader.kt.
 */
object `ComposableSingletons$ViewDetailHeaderKt` {
  internal val `lambda$2078419885`: @Composable () -> Unit =
    composableLambdaInstance(2078419885, false, @Composable { ->
      NavigateBackLink()
    }) as @Composable () -> Unit
}
