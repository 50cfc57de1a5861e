/*
 * Renders an HTML fragment as Compose UI. SimpleHtmlView parses the fragment with Jsoup, stamps
 * each link with an id and a hover colour, and passes the body's child nodes to Container.
 * Container splits the nodes into runs of block and inline nodes; it maps block elements to
 * Elements helpers or nested Containers and sends each inline run to Content. Content flattens its
 * nodes into one AnnotatedString through processNodes, adding styles, link annotations and inline
 * placeholders, and draws the result with BasicText. Pointer hover and taps are resolved by
 * reading string annotations at the pointer's character offset, and images load in the background
 * into the same inline-content map.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Colors
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.getUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.monospaceFontFamily
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * The default loader returns an empty array for every URL. Without a provided loader,
 * loadInlineImage stops at its empty-bytes check and no image is ever added.
 */
val LocalExternalResourceLoader = compositionLocalOf<ExternalResourceLoader> {
    object : ExternalResourceLoader {
        override suspend fun load(url: String): ByteArray = ByteArray(0)
    }
}

@Composable
fun SimpleHtmlView(
    html: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        // parseBodyFragment wraps the fragment in a body element, and only that body's child nodes
        // are rendered.
        val body = Jsoup.parseBodyFragment(html).body()

        val links = body.getElementsByTag("a")
        // Attributes hold only strings, so the ARGB Int is stored as decimal text; processNodes
        // reads it back with toInt. A negative Int such as "-1" round-trips without loss.
        val linkHoverColor = CrystalPalette.Blues.secondaryAccentHover.current.toArgb().toString()

        // Ids start at 1 and follow document order across the whole body. They stay unique even
        // when links end up in different Content blocks.
        var counter = 0
        links.forEach { link ->
            link.attr("data-hover-color", linkHoverColor)
            link.attr("data-id", (++counter).toString())
        }

        Container(body.childNodes())
    }
}

@Composable
internal fun Container(
    nodes: List<Node>,
    modifier: Modifier = Modifier,
    bodyTextStyle: TextStyle = MaterialTheme.typography.body1,
) {
    val monospaceTextStyle = MaterialTheme.typography.body1.copy(fontFamily = monospaceFontFamily)

    Column(modifier) {
        // Consecutive inline nodes stay in one group, so text, bold runs and links between two
        // blocks flow as one paragraph.
        nodes.groupInlineElements().forEach { group ->
            if (group.isBlock) {
                group.nodes.forEach {
                    when (it) {
                        is TextNode -> Content(listOf(it), bodyTextStyle)
                        is Element -> when (it.tagName()) {
                            "p" -> Elements.Paragraph(it.childNodes(), bodyTextStyle)
                            "h1" -> Elements.Header(1, it.childNodes(), MaterialTheme.typography.h1)
                            "h2" -> Elements.Header(2, it.childNodes(), MaterialTheme.typography.h2)
                            "h3" -> Elements.Header(3, it.childNodes(), MaterialTheme.typography.h3)
                            "h4" -> Elements.Header(4, it.childNodes(), MaterialTheme.typography.h4)
                            "h5" -> Elements.Header(5, it.childNodes(), MaterialTheme.typography.h5)
                            "h6" -> Elements.Header(6, it.childNodes(), MaterialTheme.typography.h6)
                            "li" -> Elements.Li(it.childNodes(), bodyTextStyle)
                            "ol", "ul" -> Container(it.childNodes(), Modifier.padding(vertical = getUnit(0.5)))
                            "div" -> Container(it.childNodes())
                            "img" -> Elements.Img(it)
                            "pre" -> Content(it.childNodes(), monospaceTextStyle, replaceWhitespace = false)
                            "code" -> Content(it.childNodes(), monospaceTextStyle)
                            "span" -> Content(it.childNodes(), bodyTextStyle)
                            else -> {
                                // For tags with no case of their own, Jsoup's block flag decides
                                // between nesting a Container and rendering the element as inline
                                // text.
                                if (it.isBlock()) {
                                    Container(it.childNodes())
                                } else {
                                    Content(listOf(it), bodyTextStyle)
                                }
                            }
                        }
                        else -> Unit // Other node types, do nothing
                    }
                }
            } else {
                // An inline run becomes a single BasicText, so its nodes wrap together instead of
                // stacking.
                Content(group.nodes, bodyTextStyle)
            }
        }
    }
}

@Composable
internal fun Content(
    nodes: List<Node>,
    style: TextStyle,
    modifier: Modifier = Modifier,
    replaceWhitespace: Boolean = true,
) {
    // Returns early for an empty list or a lone blank text node, such as the whitespace between
    // two block tags, so no empty text row is emitted.
    if (nodes.isEmpty()) return
    if (nodes.size == 1) {
        val first = nodes.first()
        if (first is TextNode && first.text().isNullOrBlank()) {
            return
        }
    }

    val density = LocalDensity.current
    val resourceLoader = LocalExternalResourceLoader.current
    val appWindowWidth = LocalWindowDescriptor.current.size.width
    val coroutineScope = rememberCoroutineScope()
    // If body1 were 14sp, the icon placeholder would be 16sp high and 18sp wide.
    val placeholderHeight = (MaterialTheme.typography.body1.fontSize.value + 2f).sp
    val placeholderWidth = (placeholderHeight.value + 2f).sp
    val verticalAlign = PlaceholderVerticalAlign.Center
    val contentTextStyle = MaterialTheme.typography.body1

    // Keys are the ids passed to appendInlineContent: the two link-icon states plus image URLs
    // added later by loadInlineImage. A snapshot map is used so that adding an image entry
    // recomposes the text. The map is remembered without keys, so the placeholder sizes are fixed
    // at first composition.
    val linkIconsContent = remember {
        mutableStateMapOf(
            "external-link" to InlineTextContent(
                placeholder = Placeholder(
                    width = placeholderWidth, height = placeholderHeight, placeholderVerticalAlign = verticalAlign,
                ),
            ) {
                WithContentColor(CrystalPalette.Blues.secondaryAccent, LocalTextStyle.provides(contentTextStyle)) {
                    ExternalIconContent()
                }
            },
            "external-link-hovered" to InlineTextContent(
                placeholder = Placeholder(
                    width = placeholderWidth, height = placeholderHeight, placeholderVerticalAlign = verticalAlign,
                ),
            ) {
                WithContentColor(CrystalPalette.Blues.secondaryAccentHover, LocalTextStyle.provides(contentTextStyle)) {
                    ExternalIconContent()
                }
            },
        )
    }

    // Reading this value while the text is built makes each hover change rebuild the string with
    // the hover colour and hovered icon.
    val hoveredLinkId = remember { mutableStateOf<String?>(null) }
    val pointerIcon = remember { mutableStateOf(PointerIcon.Default) }

    // Keyed on the captured values, so the lambda is only recreated when the scope, loader or
    // density changes.
    val addInlineImage = remember(coroutineScope, resourceLoader, density) {
        { img: Node, maxWidth: Dp ->
            loadInlineImage(linkIconsContent, coroutineScope, resourceLoader, density, img, maxWidth)
        }
    }
    val typography = MaterialTheme.typography
    val colors = MaterialTheme.colors
    val text = buildAnnotatedString {
        processNodes(
            this, nodes,
            typography, colors,
            appWindowWidth,
            addInlineImage = addInlineImage,
            hoveredLinkId = hoveredLinkId.value,
            replaceWhitespace = replaceWhitespace,
        )
    }
    if (text.isNotBlank()) {
        val uriHandler = LocalUriHandler.current
        // Stores the last layout so pointer positions can be mapped to character offsets. It is
        // null before the first layout, and pointer events are ignored until then.
        val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
        BasicText(
            text = text,
            inlineContent = linkIconsContent,
            style = style.copy(color = LocalContentColor.current),
            onTextLayout = { layoutResult.value = it },
            modifier = modifier
                .pointerHoverIcon(pointerIcon.value)
                .pointerInput(text) {
                    // Taps read the "link" annotation, which holds the URL; hovering reads
                    // "linkId" instead.
                    detectTapGestures { pos ->
                        layoutResult.value?.let { result ->
                            result.getAnnotationAtOffset(text, pos)?.let { uriHandler.openUri(it.item) }
                        }
                    }
                }
                .hoverable(
                    onExit = { hoveredLinkId.value = null },
                    onMove = { pos ->
                        layoutResult.value?.let { result ->
                            result.getAnnotationAtOffset(text, pos, tag = "linkId")?.let {
                                hoveredLinkId.value = it.item
                                pointerIcon.value = PointerIcon.Hand
                            } ?: run {
                                hoveredLinkId.value = null
                                pointerIcon.value = PointerIcon.Default
                            }
                        } ?: run {
                            hoveredLinkId.value = null
                            pointerIcon.value = PointerIcon.Default
                        }
                    },
                ),
        )
    }
}

@Composable
internal fun ExternalIconContent() {
    // The small top padding and the leading spacer place the icon just after and slightly below
    // the link text's top edge.
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 1.dp)) {
        Spacer(Modifier.width(getUnit(0.25)))
        ExternalLinkIcon()
    }
}

/**
 * Converts the position to the nearest character offset and returns the first annotation with the
 * given tag that covers that offset, or null.
 */
private fun TextLayoutResult.getAnnotationAtOffset(
    annotatedString: AnnotatedString,
    pos: Offset,
    tag: String = "link",
): AnnotatedString.Range<String>? {
    val offset = getOffsetForPosition(pos)
    return annotatedString
        .getStringAnnotations(start = offset, end = offset)
        .firstOrNull { it.tag == tag }
}

/**
 * Holds a run of sibling nodes that all share the same block flag.
 */
private data class NodeGroup(
    val isBlock: Boolean,
    val nodes: MutableList<Node>,
)

/**
 * Each step removes the last group, then either appends the node to it or puts it back and starts
 * a new group when the block flag differs. For example, [text, b, p, div, text] yields inline
 * [text, b], block [p, div] and inline [text].
 */
private fun List<Node>.groupInlineElements(): List<NodeGroup> =
    fold(ArrayList<NodeGroup>()) { acc, node ->
        val group = acc.removeLastOrNull()
        if (group == null) {
            acc.add(NodeGroup(node.isBlock, mutableListOf(node)))
        } else if (group.isBlock xor node.isBlock) {
            acc.add(group)
            acc.add(NodeGroup(node.isBlock, mutableListOf(node)))
        } else {
            group.nodes.add(node)
            acc.add(group)
        }

        acc
    }

/**
 * Text, comment and other non-element nodes count as inline.
 */
private val Node.isBlock: Boolean
    get() = (this as? Element)?.isBlock == true

/**
 * Gives "[alt]", or "[src]" when alt is blank, for img elements and "" for anything else. For
 * example, alt="logo" gives "[logo]". It serves as the placeholder's alternate text, which Compose
 * shows while no inline content is registered under the id.
 */
internal val Node.imgAlt: String
    get() {
        if (this !is Element) return ""
        if (this.tagName() != "img") return ""

        val title = attr("alt").ifBlank {
            attr("src")
        }

        return "[$title]"
    }

/**
 * Walks from this node up through its parents, including the node itself, and returns the nearest
 * ol or ul, or null once the root is passed.
 */
internal fun Node.parentList(): Element? {
    var node: Node = this
    while (true) {
        if (node is Element && (node.tagName() == "ol" || node.tagName() == "ul")) {
            return node
        }
        node = node.parent() ?: return null
    }
}

/**
 * Appends nodes into a shared builder, recursing into children. Every push is matched by a pop
 * before its case ends, so styles and annotations cover exactly the element's own output.
 */
private fun processNodes(
    builder: AnnotatedString.Builder,
    nodes: List<Node>,
    typography: Typography,
    colors: Colors,
    appWindowWidth: Dp,
    addInlineImage: (Node, Dp) -> String,
    hoveredLinkId: String? = null,
    replaceWhitespace: Boolean = true,
) {
    // The previous sibling decides whether leading whitespace is trimmed. It only spans this list,
    // not nodes at other nesting levels.
    var prev: Node? = null
    for (node in nodes) {
        if (node is TextNode) {
            val text = if (replaceWhitespace) {
                // With replaceWhitespace, runs of whitespace collapse to one space; for example "
                // a\n b" becomes " a b". The leading space is then trimmed for the first node,
                // after text ending in a space, or after a br, giving "a b".
                val fixedWhitespace = node.text().replace(whitespaces, " ")
                when {
                    prev == null -> fixedWhitespace.trimStart()
                    (prev as? TextNode)?.text()?.endsWith(' ') == true -> fixedWhitespace.trimStart()
                    (prev as? Element)?.tagName() == "br" -> fixedWhitespace.trimStart()
                    else -> fixedWhitespace
                }
            } else {
                // Pre content keeps its original text, including newlines and indentation.
                node.wholeText
            }

            // A text node that is only whitespace is not appended at all.
            if (text.isNotBlank()) builder.append(text)
        } else if (node is Element) {
            when (node.tagName()) {
                "strong", "b" -> {
                    builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace,
                    )
                    builder.pop()
                }
                "a" -> {
                    val url = node.attr("href")
                    // Only these schemes produce output. A link with any other href, including a
                    // missing one, is dropped together with its text.
                    if (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("jetbrains://") ||
                        url.startsWith("mailto:")
                    ) {
                        val id = node.attr("data-id")
                        val isHovered = id == hoveredLinkId
                        val linkHoverColor = node.attr("data-hover-color")
                        // Only the hovered link uses the colour stored by SimpleHtmlView; the
                        // others use the theme's secondary colour.
                        val finalColor = if (isHovered) Color(linkHoverColor.toInt()) else colors.secondary
                        builder.pushStyle(SpanStyle(color = finalColor))
                        // Pushes the URL under "link" and the id under "linkId", so that taps and
                        // hover can each find their own tag at one offset.
                        builder.pushStringAnnotation("link", url)
                        builder.pushStringAnnotation("linkId", annotation = id)
                        processNodes(
                            builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                            replaceWhitespace = replaceWhitespace,
                        )
                        // The icon is appended before the pops, so it shares the link's
                        // annotations and hovering or tapping it acts on the link.
                        builder.appendInlineContent(if (isHovered) "external-link-hovered" else "external-link")
                        // These three pops balance the style push and the two annotation pushes
                        // above.
                        builder.pop()
                        builder.pop()
                        builder.pop()
                    }
                }
                "i", "em" -> {
                    builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace,
                    )
                    builder.pop()
                }
                "br" -> builder.append("\n")
                "img" -> {
                    // addInlineImage starts the load and returns the src as the inline content id.
                    // The alt text fills that spot until the map has an entry for the id.
                    builder.appendInlineContent(addInlineImage(node, appWindowWidth), node.imgAlt)
                }
                "code" -> {
                    builder.pushStyle(SpanStyle(fontFamily = monospaceFontFamily))
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace,
                    )
                    builder.pop()
                }
                else -> {
                    processNodes(
                        builder, node.childNodes(), typography, colors, appWindowWidth, addInlineImage,
                        hoveredLinkId = hoveredLinkId, replaceWhitespace = replaceWhitespace,
                    )
                }
            }
        }
        prev = node
    }
}

/**
 * Returns an empty array for any src that is not http or https, so callers treat empty as "nothing
 * to show".
 */
internal suspend fun ExternalResourceLoader.loadImage(node: Node): ByteArray {
    val src = node.attr("src")
    // Only http(s) sources are loaded; anything else yields no data
    if (!src.startsWith("http://") && !src.startsWith("https://")) {
        return ByteArray(0)
    }
    return load(src)
}

/**
 * Matches only space, tab, CR and LF; other Unicode spaces are left as they are.
 */
private val whitespaces = Regex("[ \\t\\r\\n]+")

private fun loadInlineImage(
    linkIconsContent: SnapshotStateMap<String, InlineTextContent>,
    coroutineScope: CoroutineScope,
    resourceLoader: ExternalResourceLoader,
    density: Density,
    img: Node,
    maxWidth: Dp,
): String {
    val url = img.attr("src")
    // The src URL is the map key. Once an image entry exists, no further load is launched for that
    // URL.
    if (!linkIconsContent.containsKey(url)) {
        coroutineScope.launch {
            // Load or decode failures are swallowed, so the image's alt text stays in its place.
            val bytes: ByteArray = try {
                resourceLoader.loadImage(img)
            } catch (e: Exception) {
                return@launch
            }
            if (bytes.isEmpty()) return@launch
            val image = try {
                org.jetbrains.skia.Image.makeFromEncoded(bytes)
            } catch (e: Exception) {
                return@launch
            }

            val ratio = image.width.toFloat() / image.height
            val width = img.attr("width").toIntOrNull()
            val height = img.attr("height").toIntOrNull()
            // The width attribute wins; otherwise height times the ratio, otherwise the image's
            // pixel width, all taken as dp. For example, a 200×100 image with height="30" has
            // ratio 2 and gets 60dp.
            val size = (width ?: height?.let { (it * ratio).toInt() } ?: image.width).dp
            // The width is capped at the window width minus getUnit(8), and the height then
            // follows from the ratio: 60dp gives 30dp.
            val finalWidth = size.coerceAtMost(maxWidth - getUnit(8))
            val finalHeight = finalWidth / ratio
            val placeholder = Placeholder(
                with(density) { finalWidth.toSp() },
                with(density) { finalHeight.toSp() },
                PlaceholderVerticalAlign.TextBottom,
            )
            // Writing to the snapshot map recomposes the BasicText, so the placeholder replaces
            // the alt text.
            linkIconsContent[url] = InlineTextContent(placeholder) {
                // GIFs are detected by URL suffix and drawn frame by frame. The scale factors map
                // the image's pixel size onto the placeholder's pixel size.
                if (url.endsWith(".gif")) {
                    val scaleX = with(density) { finalWidth.toPx() } / image.width
                    val scaleY = with(density) { finalHeight.toPx() } / image.height

                    GifAnimation(
                        gif = Codec.makeFromData(Data.makeFromBytes(bytes)),
                        scaleX = scaleX,
                        scaleY = scaleY,
                        modifier = Modifier.size(width = finalWidth, height = finalHeight),
                    )
                } else {
                    // The lambda's argument is the alternate text, passed here as the content
                    // description.
                    Image(image.toComposeImageBitmap(), it)
                }
            }
        }
    }
    // Returns the URL so the caller can use it as the inline content id.
    return url
}
