/*
 * Holds rendered Markdown as an annotated string plus a map of inline content, keyed by the ids
 * Compose uses to place it. Each operation returns a new copy, so pieces can be concatenated,
 * recoloured or sliced while a paragraph is built up.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * Representation of some Markdown content
 */
data class MarkdownRenderedText(
    val annotatedString: AnnotatedString,
    val inlineTextContent: Map<String, InlineTextContent>
) {
    constructor() : this(AnnotatedString(""), emptyMap())

    val length get() = annotatedString.length

    fun append(
        annotatedString: AnnotatedString,
        inlineTextContent: Map<String, InlineTextContent>,
    ): MarkdownRenderedText {
        // When both maps share a key, the appended map's entry wins.
        return copy(
            annotatedString = this.annotatedString + annotatedString,
            inlineTextContent = this.inlineTextContent + inlineTextContent,
        )
    }

    fun color(color: Color): MarkdownRenderedText {
        // The colour span wraps the existing styles, so inner spans that set their own colour keep
        // it.
        return copy(annotatedString = buildAnnotatedString {
            withStyle(SpanStyle(color = color)) {
                append(annotatedString)
            }
        })
    }

    fun subSequence(startIndex: Int, endIndex: Int): MarkdownRenderedText {
        // Only the text is sliced; the inline content map is kept whole, including entries whose
        // placeholders fall outside the range.
        return copy(annotatedString = annotatedString.subSequence(startIndex, endIndex))
    }
}

internal fun AnnotatedString.toMarkdownRenderedText(
    inlineTextContent: Map<String, InlineTextContent> = emptyMap(),
): MarkdownRenderedText {
    return MarkdownRenderedText(this, inlineTextContent)
}
