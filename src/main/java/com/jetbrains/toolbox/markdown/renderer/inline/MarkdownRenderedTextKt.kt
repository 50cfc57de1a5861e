@file:JvmName("MarkdownRenderedTextKt")

package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.AnnotatedString

/**
 * Wraps this string as is; the default suits text with no inline placeholders.
 */
internal fun AnnotatedString.toMarkdownRenderedText(
    inlineTextContent: Map<String, InlineTextContent> = emptyMap(),
): MarkdownRenderedText {
    return MarkdownRenderedText(this, inlineTextContent)
}
