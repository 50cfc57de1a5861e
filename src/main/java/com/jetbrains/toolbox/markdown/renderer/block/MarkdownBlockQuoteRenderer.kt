/*
 * Draws a Markdown block quote once its skeleton block is finished. The quote marker token, when
 * present, becomes a ">" glyph in its own animated element, and every other child goes to
 * RenderBlockColumn as the quoted content. Both parts sit inside one outer HorizontalZebra, and
 * the whole quote is wrapped in MarkdownAnimatedLayout.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedLayout
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.percent

object MarkdownBlockQuoteRenderer : MarkdownBlockElementRenderer(MarkdownElementTypes.BLOCK_QUOTE) {

  @Composable
  override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
    // Unfinished blocks render nothing, so a quote appears only after parsing has closed it.
    if (!block.finished) return

    MarkdownAnimatedLayout(block, context) {
      // IntrinsicSize.Min sizes this row's height from its children's minimum intrinsic heights,
      // so the marker side is measured together with the nested content.
      HorizontalZebra(
        getUnit(1),
        modifier = Modifier.height(IntrinsicSize.Min),
      ) {
        // The quote marker token is rendered separately from the nested blocks
        block.childOf(MarkdownTokenTypes.BLOCK_QUOTE)?.let { quoteOrCodeBlock ->
          MarkdownAnimatedContent(
            MarkdownAnimatedElementDescriptor(quoteOrCodeBlock),
            context,
          ) {
            HorizontalZebra(percent(20)) {
              Spacer(Modifier)
              Text(">")
            }
          }
        }
        // Removes every child of the marker token type, so the marker drawn above never reappears
        // among the nested blocks.
        val nestedBlocks = block.children.filterNot { it.type == MarkdownTokenTypes.BLOCK_QUOTE }
        RenderBlockColumn(nestedBlocks, context.withCompact())
      }
    }
  }

}
