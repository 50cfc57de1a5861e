/*
 * Applies italic or bold styling to emphasis and strong spans. isApplicable checks the block type
 * against INLINE_STYLE_ELEMENTS. Process then drops the delimiters and renders the remaining
 * children through the shared inline processor. It wraps that text in one span style and keeps the
 * inline content that was returned.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes

internal object MarkdownInlineStyleElementProcessor : MarkdownInlineElementProcessor {

    override fun isApplicable(block: MarkdownSkeletonBlock): Boolean {
        return block.type in INLINE_STYLE_ELEMENTS
    }

    @Composable
    override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
        val textStyle = when (block.type) {
            MarkdownElementTypes.EMPH -> TextStyle(fontStyle = FontStyle.Italic)
            MarkdownElementTypes.STRONG -> TextStyle(fontWeight = FontWeight.Bold)
            else -> error("Unknown type: ${block.type}")
        }.toSpanStyle()

        // Removes the delimiter tokens so only the enclosed content, including nested elements, is
        // rendered.
        val rawContent = block.children.filterNot { it.type == MarkdownTokenTypes.EMPH }
        val (content, subInlineContent) = MarkdownInlineElementProcessor.Process(rawContent)

        return buildAnnotatedString {
            withStyle(textStyle) {
                append(content)
            }
        }.toMarkdownRenderedText(subInlineContent)
    }
}
