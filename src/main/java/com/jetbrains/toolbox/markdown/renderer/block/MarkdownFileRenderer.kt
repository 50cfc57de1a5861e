/*
 * Renders the document root. Line-break tokens directly under it are dropped, and the remaining
 * top-level blocks go to RenderBlockColumn inside one SelectionContainer, so text can be selected
 * across block boundaries.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes

object MarkdownFileRenderer :
  MarkdownBlockElementRenderer(
    MarkdownElementTypes.MARKDOWN_FILE
  ) {

  @Composable
  override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
    // Only direct EOL children are removed here; EOL tokens inside nested blocks are left to the
    // renderers of those blocks.
    val blocksWithoutLineBreaks = block.children.filter { it.type != MarkdownTokenTypes.EOL }

    SelectionContainer {
      RenderBlockColumn(blocksWithoutLineBreaks, context)
    }
  }

}
