package com.jetbrains.toolbox.markdown.renderer

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaret

/**
 * What every renderer of one markdown text shares: the configuration, the speed the text arrives at, the caret
 * (how far the text is shown) and whether blocks are laid out compactly, as inside a quote.
 */
data class MarkdownRenderingContext(
  val configuration: MarkdownConfiguration,
  val speed: TextGenerationSpeed,
  val caret: MutableState<MarkdownCaret>,
  val compact: Boolean = false,
) {
  fun withCompact(): MarkdownRenderingContext = copy(compact = true)
}
