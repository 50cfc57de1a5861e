/*
 * Draws menu and card text, either as a plain string or as simple HTML. The HTML overload parses
 * the input with Jsoup and walks the body's nodes depth first into one annotated string. Text
 * nodes are appended as text, `<br>` becomes a newline, and `<a>` with an href becomes a clickable
 * underlined span in the accent colour. Any other element contributes only its children.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Plain text of the program's menus and cards.
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Forwards every argument unchanged to `Text`.
    Text(text, modifier, color = color, fontSize = fontSize, style = style, maxLines = maxLines, overflow = overflow)
}

/**
 * Text given as HTML: the text of every element shows, and each `<a href>` is a link in the accent colour. A click on
 * a link hands its href to [onLinkClick].
 */
@Composable
fun AppText(
    html: String,
    onLinkClick: (String) -> Boolean,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Read in composition so that a theme change alters the key below and rebuilds the links in
    // the new colour.
    val linkColor = CrystalPalette.Blues.secondaryAccentHover.current
    // The parse runs again only when html, colour or callback change. A caller passing a new
    // lambda on each recomposition causes a rebuild each time.
    val text = remember(html, linkColor, onLinkClick) {
        val linkStyles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        buildAnnotatedString {
            fun appendNode(node: Node) {
                // The branch order matters. `<a>` without href falls through to the children, so
                // it shows as plain text. For example, "See <a href=x>docs</a><br>now" gives "See
                // docs", a newline and "now", with "docs" linked.
                when {
                    node is TextNode -> append(node.text())
                    node is Element && node.tagName() == "br" -> append("\n")
                    node is Element && node.tagName() == "a" && node.hasAttr("href") -> {
                        val href = node.attr("href")
                        // The link text is the anchor's flattened text, so markup inside a link
                        // adds no breaks or nested links. The Boolean from `onLinkClick` is not
                        // used.
                        withLink(LinkAnnotation.Clickable(href, linkStyles) { onLinkClick(href) }) { append(node.text()) }
                    }
                    else -> node.childNodes().forEach { appendNode(it) }
                }
            }
            // `parseBodyFragment` places the fragment inside a body, so only that body's children
            // are walked.
            Jsoup.parseBodyFragment(html).body().childNodes().forEach { appendNode(it) }
        }
    }
    Text(text, modifier, color = color, fontSize = fontSize, style = style, maxLines = maxLines, overflow = overflow)
}
