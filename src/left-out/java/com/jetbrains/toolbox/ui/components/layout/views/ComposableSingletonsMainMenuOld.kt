/*
 * Keeps two reusable composable lambdas: one draws MainMenuAnchor from a self-update state and a
 * notification flag, and the other draws MainMenuAnchorIcon.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

/**
 * Shared composable lambdas used by MainMenuOld.kt.
 */
object `ComposableSingletons$MainMenuOldKt` {
  internal val `lambda$1286737946`: @Composable (SelfUpdateViewState, Boolean) -> Unit =
    composableLambdaInstance(1286737946, false, @Composable { selfUpdates: SelfUpdateViewState, overriddenAuthNotification: Boolean ->
      val applicationsRefresher = LocalApplicationsRefresher.current
      MainMenuAnchor(selfUpdates, applicationsRefresher, overriddenAuthNotification)
    }) as @Composable (SelfUpdateViewState, Boolean) -> Unit

  internal val `lambda$740020524`: @Composable () -> Unit =
    composableLambdaInstance(740020524, false, @Composable { ->
      MainMenuAnchorIcon()
    }) as @Composable () -> Unit
}
