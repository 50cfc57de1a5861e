package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

/** Lays [blocks] out one under the other, with the spacing their kinds call for between them. */
@Composable
fun RenderBlockColumn(blocks: List<MarkdownSkeletonBlock>, context: MarkdownRenderingContext) {
  val structural = blocks.filterStructuralBlocks()
  Column {
    structural.forEachIndexed { index, block ->
      MarkdownBlockRenderer.Default.Visit(block, context)
      BlockSpacer(block, structural.getOrNull(index + 1), context)
    }
  }
}
