/*
 * Declares the block-rendering entry point and its Default dispatcher, which hands a skeleton
 * block to the first specialised renderer whose isApplicable accepts it. Blocks that no renderer
 * claims are treated as containers, and their structural children are visited through Default
 * again.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.code.MarkdownBlockCodeFenceRenderer
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

interface MarkdownBlockRenderer {

  @Composable
  fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext)

  object Default : MarkdownBlockRenderer {

    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
      // Checks run top to bottom and only the first match renders, so reordering the cases changes
      // which renderer wins when two of them accept the same block.
      when {
        MarkdownFileRenderer.isApplicable(block) -> MarkdownFileRenderer.Visit(block, context)

        MarkdownBlockParagraphRenderer.isApplicable(block) -> MarkdownBlockParagraphRenderer.Visit(block, context)

        MarkdownBlockQuoteRenderer.isApplicable(block) -> MarkdownBlockQuoteRenderer.Visit(block, context)

        MarkdownBlockCodeFenceRenderer.isApplicable(block) -> MarkdownBlockCodeFenceRenderer.Visit(block, context)

        MarkdownListRenderer.isApplicable(block) -> MarkdownListRenderer.Visit(block, context)

        MarkdownHorizontalRuleRenderer.isApplicable(block) -> MarkdownHorizontalRuleRenderer.Visit(block, context)

        MarkdownHeaderRenderer.isApplicable(block) -> MarkdownHeaderRenderer.Visit(block, context)
        else ->
          block.children.filterStructuralBlocks().forEach { child ->
            Visit(child, context)
          }
      }
    }
  }

}
