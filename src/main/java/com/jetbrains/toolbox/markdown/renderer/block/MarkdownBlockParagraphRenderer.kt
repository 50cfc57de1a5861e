/*
 * Renders paragraph blocks. The block's inline children are turned into styled text in the primary
 * text colour. That text is shown through the animated layout and animated text composables, and
 * both receive the shared rendering context.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedLayout
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedText
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownInlineElementProcessor
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownElementTypes
import org.jetbrains.crystal.theme.CrystalPalette

object MarkdownBlockParagraphRenderer : MarkdownBlockElementRenderer(MarkdownElementTypes.PARAGRAPH) {

    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
        // Unfinished paragraphs draw nothing, so this renderer shows text only after the block is
        // complete.
        if (!block.finished) return

        MarkdownAnimatedLayout(block = block, context = context) { descriptor ->
            MarkdownAnimatedText(
                descriptor = descriptor,
                context = context,
                content = MarkdownInlineElementProcessor.Process(
                    elements = block.children
                ).color(CrystalPalette.General.primaryText.current)
            )
        }
    }
}
