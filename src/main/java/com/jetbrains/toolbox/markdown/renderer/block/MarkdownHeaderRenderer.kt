/*
 * Renders Markdown ATX headers, levels one to six, as single styled lines of text. Visit picks a
 * Material typography style from the header level, finds the "#" marker and content children of
 * the block, and emits the trimmed content inside animated content.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedText
import com.jetbrains.toolbox.markdown.renderer.inline.toMarkdownRenderedText
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes

/**
 * Each of the six ATX element types is registered here, so one object serves every header level.
 */
internal object MarkdownHeaderRenderer : MarkdownBlockElementRenderer(
    types = *arrayOf(
        MarkdownElementTypes.ATX_1,
        MarkdownElementTypes.ATX_2,
        MarkdownElementTypes.ATX_3,
        MarkdownElementTypes.ATX_4,
        MarkdownElementTypes.ATX_5,
        MarkdownElementTypes.ATX_6
    )
) {

    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
        // The else branch is reached only if Visit gets a block whose type is outside the six
        // registered above; it then fails with an error.
        val style = when (block.type) {
            MarkdownElementTypes.ATX_1 -> MaterialTheme.typography.h1.toSpanStyle()
            MarkdownElementTypes.ATX_2 -> MaterialTheme.typography.h2.toSpanStyle()
            MarkdownElementTypes.ATX_3 -> MaterialTheme.typography.h3.toSpanStyle()
            MarkdownElementTypes.ATX_4 -> MaterialTheme.typography.h4.toSpanStyle()
            MarkdownElementTypes.ATX_5 -> MaterialTheme.typography.h5.toSpanStyle()
            MarkdownElementTypes.ATX_6 -> MaterialTheme.typography.h6.toSpanStyle()
            else -> error("Unknown header type: ${block.type}")
        }

        // If either the marker token or the content token is absent, the header renders nothing at
        // all.
        val prefix = block.childOf(MarkdownTokenTypes.ATX_HEADER) ?: return
        val contents = block.childOf(MarkdownTokenTypes.ATX_CONTENT) ?: return

        // The animation is keyed on the "#" prefix, the text itself on the header content
        MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(prefix), context) {
            MarkdownAnimatedText(
                MarkdownAnimatedElementDescriptor(contents),
                context,
                buildAnnotatedString {
                    withStyle(style) {
                        // Trimming drops surrounding whitespace, so content " Intro " shows as
                        // "Intro".
                        append(contents.text.trim())
                    }
                }.toMarkdownRenderedText()
            )
        }
    }
}
