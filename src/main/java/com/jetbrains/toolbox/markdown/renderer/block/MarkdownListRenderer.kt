/*
 * Renders both list element types as a column of items, with a spacer between neighbours. Visit
 * keeps only the list-item children. Each item becomes a row: its marker is animated on its own,
 * and the rest of the item is drawn through RenderBlockColumn in the compact context.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedLayout
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes

/** Draws bulleted and numbered lists: each item its marker ("•" or its number) beside its blocks. */
object MarkdownListRenderer : MarkdownBlockElementRenderer(MarkdownElementTypes.UNORDERED_LIST, MarkdownElementTypes.ORDERED_LIST) {
  @Composable
  override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
    // Other children of the list node are dropped, so they neither render nor count for spacing.
    val items = block.children.filter { it.isListItem() }
    Column {
      items.forEachIndexed { index, item ->
        VisitItem(item, context)
        // For the last item the next block is null.
        BlockSpacer(item, items.getOrNull(index + 1), context)
      }
    }
  }

  /** One list item: the marker, animated as its element type says, then the item's content. */
  @Composable
  fun VisitItem(item: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
    // An item with neither a bullet nor a number marker is skipped entirely, its content included.
    val marker = item.childOf(MarkdownTokenTypes.LIST_BULLET, MarkdownTokenTypes.LIST_NUMBER) ?: return
    MarkdownAnimatedLayout(marker, context) { _ ->
      Row {
        MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(marker), context) {
          // Bullets are always drawn as "•", whatever character the source used. A number marker's
          // own text is shown unchanged.
          Text(if (marker.type == MarkdownTokenTypes.LIST_BULLET) "• " else marker.text.toString())
        }
        // The marker is left out by identity, so it is not drawn twice.
        RenderBlockColumn(item.children.filter { it !== marker }, context.withCompact())
      }
    }
  }
}
