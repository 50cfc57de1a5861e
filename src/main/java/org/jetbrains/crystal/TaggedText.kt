/*
 * Renders a string with bracket tags as one Compose Text whose spans restyle on hover and can hold
 * inline icons. TaggedText calls extractNextTag in a loop, and each call turns one tagged or plain
 * segment into a Tag and returns the rest of the string. The Tags are joined into an
 * AnnotatedString, and the one whose id equals the hover state is drawn as hovered. Pointer moves
 * are mapped through the last text layout to a "tagId" annotation, which updates that state and
 * recomposes the text.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * Renders the given string, turning its bracket tags ([tag]...[/tag]) into formatted spans
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    onLinkClick: ((String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable (Modifier) -> Unit> = emptyMap(),
) {
    // An empty string must stop here because extractNextTag reads taggedString[0].
    if (text.isEmpty()) {
        Text("", modifier = modifier)
        return
    }

    val linkStyle = LocalLinkStyle.current
    // Holds the id of the tag under the pointer, with "" meaning none, and any change rebuilds
    // annotatedText.
    var hoveredTagIdState by remember { mutableStateOf("") }
    // Stays null until the first layout, so pointer moves before then are ignored.
    var textLayout: TextLayoutResult? by remember { mutableStateOf<TextLayoutResult?>(null) }
    val currentOnLinkClick by rememberUpdatedState(onLinkClick)

    // Parsing is not remembered and reruns on every hover change, but ids follow segment order
    // (tag_0, tag_1, ...), so the same text always yields the same ids for the hover state to
    // match.
    val allTags = run {
        var tagIdx = 0
        var remainingText = text
        buildList {
            // The do-while makes at least one extraction and stops once nothing is left to parse.
            do {
                val tagId = getTagId(tagIdx++)
                remainingText = extractNextTag(remainingText, tagId, this, currentOnLinkClick)
            } while (remainingText.isNotEmpty())
        }
    }

    val annotatedText = buildAnnotatedString {
        allTags.forEach { tag ->
            append(tag.toAnnotatedString(tag.id == hoveredTagIdState))
        }
    }

    // modifiers shared by the inline icons
    val inlineIconModifier = Modifier.fillMaxSize()
    val externalLinkIconModifier = Modifier.fillMaxSize().offset(-1.dp, 0.5.dp)

    // Built once, on first composition. The external-link pairs come after the caller's icons, so
    // they replace any caller entry with the same key.
    val inlineContent = remember {
        mutableStateMapOf(
            *inlineIcons.map { (key, icon) -> key to IconContent { icon(inlineIconModifier) } }.toTypedArray(),
            "external-link" to IconContent(1.2.em) {
                ExternalLinkIcon(linkStyle.color.current, externalLinkIconModifier)
            },
            "external-link-hovered" to IconContent(1.2.em) {
                ExternalLinkIcon(linkStyle.hoverColor.current, externalLinkIconModifier)
            }
        )
    }

    Text(
        modifier = Modifier.onPointerEvent(PointerEventType.Move) { event ->
            textLayout?.let { layoutResult ->
                val pos = event.changes.first().position
                // A position over no "tagId" annotation clears the hover to "".
                val tagIdAnnotation = annotatedText.getAnnotationAtOffset(layoutResult, pos, "tagId")
                hoveredTagIdState = tagIdAnnotation?.item ?: ""
            }
        }.onPointerEvent(PointerEventType.Exit) {
            hoveredTagIdState = ""
        }.then(modifier),
        text = annotatedText,
        inlineContent = inlineContent,
        onTextLayout = { textLayout = it }
    )
}

@Composable
private fun ExternalLinkIcon(color: Color, modifier: Modifier = Modifier) {
    Icon(GenericImageKeys.externalLink, tint = color, modifier = modifier)
}

/**
 * Gives a square placeholder, size by size, centered on the text line.
 */
private fun IconContent(size: TextUnit = 1.em, icon: @Composable () -> Unit) = InlineTextContent(
    Placeholder(size, size, PlaceholderVerticalAlign.TextCenter)
) {
    icon()
}

private fun getTagId(seed: Int): String = "tag_$seed"

/**
 * Extracts the next formatted tag from the provided [taggedString], stores it in the [tagStorage]
 * and returns the part of the string that is left to parse
 */
private fun extractNextTag(
    taggedString: String,
    nextTagId: String,
    tagStorage: MutableList<Tag>,
    onLinkClick: ((String) -> Unit)?
): String {
    // Takes the name between the first '[' and the next ']'. Only the tagged branch below uses it.
    val nextRawTagName = taggedString.substringAfter("[").substringBefore("]")

    return if (taggedString[0] == '[') {  // Tagged portion of text
        val tagContent = taggedString.substringAfter("[$nextRawTagName]")
            .substringBefore("[/$nextRawTagName]")
        val nextTag = Tag.fromRawName(nextRawTagName, nextTagId, tagContent, onLinkClick)

        tagStorage.add(nextTag)

        // A tag spans "[" + name + "]" (n+2) plus "[/" + name + "]" (n+3), so 2n+5 plus the
        // content length. For "[b]hi[/b] rest" that is 2+5+2 = 9, which leaves " rest".
        val parsedTagString = nextRawTagName.length * 2 + 5 + tagContent.length
        // An unclosed tag can make the count exceed the string, so it is clamped and the remainder
        // becomes empty.
        val remainingString = taggedString.substring(parsedTagString.coerceAtMost(taggedString.length))

        remainingString
    } else {  // Plain text portion
        // Holds the text up to the next '[', or the whole string if there is none.
        val nextBeforeSeparatorIndex = taggedString.substringBefore('[')

        // an escaped bracket (\[) does not open a tag, so the plain text continues past it
        val plainTextContent = run {
            var tempString: String
            var result = nextBeforeSeparatorIndex
            var tempStringStartIndex = nextBeforeSeparatorIndex.length

            // For "a\[b[c]..." the first chunk "a\" ends with a backslash, so "[b" is appended and
            // the index moves to 4. "a\[b" no longer ends with one, so the next segment starts at
            // "[c]".
            while (result.endsWith('\\') && tempStringStartIndex < taggedString.length) {
                tempString = taggedString.substring(tempStringStartIndex + 1)
                result += "[" + tempString.substringBefore("[")
                tempStringStartIndex += tempString.substringBefore("[").length + 1
            }
            result
        }
        // Unescaping happens only in the stored text, and the slice below uses the escaped length
        // so the remainder starts at the right place.
        tagStorage.add(TextTag(nextTagId, plainTextContent.replace("\\[", "[").replace("\\]", "]")))
        // remaining string that wasn't processed as a tag
        taggedString.substring(plainTextContent.length)
    }
}

private fun AnnotatedString.getAnnotationAtOffset(
    layoutResult: TextLayoutResult,
    pos: Offset,
    annotationTag: String
): AnnotatedString.Range<String>? {
    // This gives the character offset nearest the pointer, and annotations are then looked up in
    // the zero-length range at that offset.
    val offset = layoutResult.getOffsetForPosition(pos)

    return getStringAnnotations(offset, offset).firstOrNull { it.tag == annotationTag }
}
