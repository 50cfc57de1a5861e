package com.jetbrains.toolbox.ui.common

import androidx.compose.runtime.Composable

/**
 * Draws one kind of screen data; registered in Koin under the data's class name (see rendererFor).
 */
interface UiRenderer<D> {
  @Composable
  fun render(data: D)

  /**
   * The form used in the main window; the same as [render] unless a renderer draws it differently.
   */
  @Composable
  fun renderWide(data: D) = render(data)
}

/**
 * The fallback when no renderer, not even UnresolvedRenderer, is registered: draws nothing.
 */
object StubRenderer : UiRenderer<Any> {
  @Composable
  override fun render(data: Any) {
  }
}
