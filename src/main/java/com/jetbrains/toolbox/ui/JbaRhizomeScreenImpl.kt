/*
 * Renders the JetBrains account screen as a UiRenderModule, using the view model that
 * ToolboxAppViewManager supplies.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.frontend.UiRenderModule
import com.jetbrains.toolbox.ui.views.jbaccount.JetBrainsAccount

class JbaRhizomeScreenImpl(private val toolboxAppViewManager: ToolboxAppViewManager) : UiRenderModule {
  @Composable
  override fun render(vararg data: Any) {
    JetBrainsAccount(toolboxAppViewManager.jbAccountViewModel())
  }
}
