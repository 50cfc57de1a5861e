/*
 * Renders a Markdown inline link as an annotated string whose visible text carries a URL link
 * annotation; no inline content is attached. When the destination is missing, the URL is an empty
 * string.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownElementTypes

internal object MarkdownInlineLinkElementProcessor : MarkdownInlineElementTypeProcessor(
    MarkdownElementTypes.INLINE_LINK
) {
    @Composable
    override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
        val url = block.childOf(MarkdownElementTypes.LINK_DESTINATION)?.text?.toString() ?: ""
        // Strips the surrounding brackets; blank link text such as "[ ]" falls back to the URL, so
        // the link shows its destination instead of nothing.
        val displayName = block.childOf(MarkdownElementTypes.LINK_TEXT)?.text?.toString()?.removeSurrounding("[", "]")?.takeUnless {
            it.isBlank()
        } ?: url

        return buildAnnotatedString {
            withLink(LinkAnnotation.Url(url)) {
                append(displayName)
            }
        }.toMarkdownRenderedText()
    }
}
