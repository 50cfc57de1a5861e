/*
 * Draws a Material divider for each Markdown horizontal rule, wrapped in animated content.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownTokenTypes

internal object MarkdownHorizontalRuleRenderer :
    MarkdownBlockElementRenderer(MarkdownTokenTypes.HORIZONTAL_RULE) {

    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
        // The animation descriptor is built from the rule's own block, since a horizontal rule has
        // no child text to key on.
        MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(block), context) {
            Divider()
        }
    }
}
