/*
 * Renders the chat screen as a UI module, ignoring every data argument passed to render.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.frontend.UiRenderModule

object ChatScreenRenderer : UiRenderModule {
  @Composable
  override fun render(vararg data: Any) {
    Chat()
  }
}
