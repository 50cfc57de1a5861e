package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.monospaceFontFamily

/**
 * One span of a [TaggedText]: plain text, or text inside a tag such as [b], [code], [icon] or [url]. Every
 * span carries its [id] as a "tagId" annotation, so the pointer can find it.
 */
sealed class Tag(val id: String, val content: String) {
    @Composable
    abstract fun toAnnotatedString(hovered: Boolean): AnnotatedString

    @Composable
    protected fun styled(style: SpanStyle) = buildAnnotatedString {
        pushStringAnnotation("tagId", id)
        withStyle(style) { append(content) }
        pop()
    }

    class Styled(id: String, content: String, private val style: SpanStyle) : Tag(id, content) {
        @Composable
        override fun toAnnotatedString(hovered: Boolean) = styled(style)
    }

    /**
     * An inline icon named by [content] (the key of TaggedText's inline icons).
     */
    class Icon(id: String, content: String) : Tag(id, content) {
        @Composable
        override fun toAnnotatedString(hovered: Boolean) = buildAnnotatedString { appendInlineContent(content, content) }
    }

    /**
     * A link showing [content]; clicking it calls onLinkClick with [url]. An [external] link ends
     * with the external-link icon.
     */
    class Link(
        id: String,
        content: String,
        val url: String,
        private val external: Boolean,
        private val onLinkClick: ((String) -> Unit)?,
    ) : Tag(id, content) {
        @Composable
        override fun toAnnotatedString(hovered: Boolean): AnnotatedString {
            val style = LocalLinkStyle.current
            val color = if (hovered) style.hoverColor.current else style.color.current
            return buildAnnotatedString {
                pushStringAnnotation("tagId", id)
                withLink(LinkAnnotation.Clickable(url) { onLinkClick?.invoke(url) }) {
                    withStyle(SpanStyle(color = color, textDecoration = if (hovered) TextDecoration.Underline else style.textDecoration)) {
                        append(content)
                    }
                    if (external) appendInlineContent(if (hovered) "external-link-hovered" else "external-link")
                }
                pop()
            }
        }
    }

    companion object {
        /**
         * The span for a tag named [rawName]: bold, b, i, u, code, icon, link (the text is the
         * target) or url ("address|text"); an unknown tag gives plain text.
         */
        fun fromRawName(rawName: String, id: String, content: String, onLinkClick: ((String) -> Unit)?): Tag = when (rawName) {
            "b", "bold" -> Styled(id, content, SpanStyle(fontWeight = FontWeight.Bold))
            "i" -> Styled(id, content, SpanStyle(fontStyle = FontStyle.Italic))
            "u" -> Styled(id, content, SpanStyle(textDecoration = TextDecoration.Underline))
            "code" -> Styled(id, content, SpanStyle(fontFamily = monospaceFontFamily))
            "icon" -> Icon(id, content)
            "link" -> Link(id, content, content, false, onLinkClick)
            "url" -> Link(id, content.substringAfter('|'), content.substringBefore('|'), true, onLinkClick)
            else -> TextTag(id, content)
        }
    }
}

/**
 * Plain text between tags.
 */
class TextTag(id: String, content: String) : Tag(id, content) {
    @Composable
    override fun toAnnotatedString(hovered: Boolean) = styled(SpanStyle())
}
