package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.ui.LocalActionContext

/**
 * Runs [content] with the surrounding action context extended by [immutableContext], which gets
 * the surrounding context both as receiver and as argument. Actions run from [content] see the
 * added data.
 */
@Composable
fun WithActionContext(immutableContext: ActionContext.(ActionContext) -> ActionContext, content: @Composable () -> Unit) {
  val base = LocalActionContext.current
  CompositionLocalProvider(LocalActionContext provides base.immutableContext(base), content = content)
}
