/*
 * Draws body1 text labels with Material Text and dims the content color when the label is
 * disabled. The String overload wraps its text in an AnnotatedString and hands off to the
 * AnnotatedString overload. ClickableLabel adds a clickable link annotation only when enabled,
 * then renders through that same overload.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink

@Composable
fun Label(text: String, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Label(AnnotatedString(text), modifier, enabled)
}

/**
 * When disabled, the current content color keeps its hue and its alpha is halved, so an opaque
 * color at alpha 1.0 is drawn at 0.5.
 */
@Composable
fun Label(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    inlineContent: Map<String, InlineTextContent> = mapOf(),
) = Text(
    text = text,
    modifier = modifier,
    color = if (enabled) LocalContentColor.current else LocalContentColor.current.copy(LocalContentColor.current.alpha * 0.5f),
    inlineContent = inlineContent,
    style = MaterialTheme.typography.body1
)

@Composable
fun ClickableLabel(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val content: AnnotatedString =
        buildAnnotatedString {
            if (enabled) {
                // Keyed on onClick, so the listener is rebuilt only when a different callback
                // arrives.
                val listener = remember(onClick) { LinkInteractionListener { onClick() } }
                withLink(
                    LinkAnnotation.Clickable(
                        "clickableText",
                        TextLinkStyles(),
                        listener,
                    ),
                ) {
                    append(text)
                }
            } else {
                // Disabled text carries no link annotation, so clicking it does nothing.
                append(text)
            }
        }
    // Passing enabled through means the disabled, unlinked text is also drawn dimmed.
    Label(content, modifier, enabled)
}
