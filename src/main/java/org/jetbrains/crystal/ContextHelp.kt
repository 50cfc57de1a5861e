/*
 * Shows text followed by inline icons that open help popups on hover, and supplies the
 * hover-driven popup wrapper those icons use. Both TextWithContextHelp overloads build an
 * annotated string with inline-content ids and map each id to a ContextHelp icon of fixed size.
 * The stateless ContextHelp places a non-focusable DropdownMenu and the anchor in one Box. Anchor
 * and popup share a hover flag and a pending-open job, so the popup opens after a 400 ms delay and
 * closes only if the pointer has not come back to either within another 400 ms. The stateful
 * overload just keeps its own expanded flag and draws an Icon as the anchor.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.WithContentColor
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun TextWithContextHelp(
    text: String,
    helpIconDescription: String? = null,
    lockIconDescription: String? = null,
    modifier: Modifier = Modifier,
    helpContent: (@Composable () -> Unit)? = null,
    lockContent: (@Composable () -> Unit)? = null,
) {
    // Keyed on the two lambdas, so the map is rebuilt only when either lambda's identity changes.
    val inlineContent: Map<String, InlineTextContent> =
        remember(helpContent, lockContent) {
            // Placeholder sizes need a TextUnit, so the Dp's number is reused as sp: a 16.dp value
            // becomes a 16.sp square.
            val imageSize = ContextHelpImageSize.value.sp
            val content = mutableMapOf<String, InlineTextContent>()
            // Entries are added only for supplied content; the keys "help" and "lock" must match
            // the ids appended to the annotated string below.
            if (helpContent != null) {
                content.put(
                    "help",
                    InlineTextContent(Placeholder(imageSize, imageSize, PlaceholderVerticalAlign.TextCenter)) {
                        // A null description becomes an empty string, because ContextHelp requires
                        // a non-null contentDescription.
                        ContextHelp(helpIconDescription.orEmpty(), GenericImageKeys.contextHelp, size = ContextHelpSize) {
                            helpContent()
                        }
                    }
                )
            }
            if (lockContent != null) {
                content.put(
                    "lock",
                    InlineTextContent(Placeholder(imageSize, imageSize, PlaceholderVerticalAlign.TextCenter)) {
                        ContextHelp(lockIconDescription.orEmpty(), GenericImageKeys.lock, size = ContextHelpSize) {
                            lockContent()
                        }
                    }
                )
            }
            content.toMap()
        }

    val annotatedString = buildAnnotatedString {
        append(text)

        // Uses the same null checks as the map, so every appended id has an inline-content entry;
        // the two spaces separate each icon from the text.
        if (helpContent != null) {
            append("  ")
            appendInlineContent("help")
        }

        if (lockContent != null) {
            append("  ")
            appendInlineContent("lock")
        }
    }

    Text(
        text = annotatedString,
        modifier = modifier,
        inlineContent = inlineContent,
    )
}

/**
 * [text] followed by one help icon per entry of [contextHelpIcons], each opening its own help.
 */
@Composable
fun TextWithContextHelp(text: String, contextHelpIcons: List<ContextHelpIcon>, modifier: Modifier = Modifier) {
    val imageSize = ContextHelpImageSize.value.sp
    // Ids are positional ("icon0", "icon1", …), and the loop below walks the same indices, so each
    // placeholder finds its entry; unlike the other overload, this map is rebuilt on every
    // recomposition.
    val inlineContent = contextHelpIcons.mapIndexed { index, icon ->
        "icon$index" to InlineTextContent(Placeholder(imageSize, imageSize, PlaceholderVerticalAlign.TextCenter)) {
            // The popup body of each icon calls that icon's onContextHelp.
            ContextHelp(icon.text, icon.image, size = ContextHelpSize) { icon.onContextHelp() }
        }
    }.toMap()
    val annotatedString = buildAnnotatedString {
        append(text)
        // With an empty list, only the plain text is shown.
        contextHelpIcons.indices.forEach { index ->
            append("  ")
            appendInlineContent("icon$index")
        }
    }
    Text(text = annotatedString, modifier = modifier, inlineContent = inlineContent)
}

internal val ContextHelpImageSize = 2.unit
internal val ContextHelpSize = 3.unit
/**
 * Default cap on the popup's width, applied through requiredWidthIn.
 */
private val DefaultContextHelpTooltipMaxWidth = 308.dp

@Composable
fun ContextHelp(
    contentDescription: String,
    icon: ImageKey? = GenericImageKeys.contextHelp,
    modifier: Modifier = Modifier,
    popupModifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    size: Dp = ContextHelpSize,
    tint: Color = CrystalPalette.General.secondaryIcon.current,
    helpContent: @Composable () -> Unit,
) {
    // The open state lives only in this composition and starts closed whenever the composable
    // re-enters.
    var expanded by remember { mutableStateOf(false) }

    ContextHelp(
        expanded = expanded,
        onOpenRequest = { expanded = true },
        onDismissRequest = { expanded = false },
        modifier = modifier,
        popupModifier = popupModifier,
        tooltip = helpContent,
    ) {
        Icon(
            key = icon ?: GenericImageKeys.contextHelp,
            contentDescription = contentDescription,
            size = imageSize,
            tint = tint,
            containerSize = size,
        )
    }
}

@Composable
fun ContextHelp(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    popupModifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(x = 0.dp, y = 0.5.unit),
    maxWidth: Dp = DefaultContextHelpTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body2,
    anchorIndication: Indication? = rememberDefaultIndication(),
    onClick: (() -> Unit)? = null,
    anchor: @Composable () -> Unit,
) {
    // Tied to the composition, so pending open and dismiss timers are cancelled when this leaves
    // the tree.
    val coroutineScope = rememberCoroutineScope()
    val openingJob = remember { mutableStateOf<Job?>(null) }
    // Shared by the anchor and popup handlers: moving from icon to popup sets it false on exit,
    // then true on the popup's enter before 400 ms pass, so the scheduled dismiss sees true and
    // skips.
    val isHovered = remember { mutableStateOf(false) }

    val baseModifier = modifier.hoverable(
        onEnter = { coroutineScope.handleMouseEnter(isHovered, openingJob, onOpenRequest) },
        onExit = { coroutineScope.handleMouseLeave(isHovered, openingJob, onDismissRequest) },
    )

    // Only a supplied onClick makes the anchor a button with a hand cursor; clicking cancels any
    // pending hover-open so the popup does not appear after the click.
    val finalModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        baseModifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                role = Role.Button,
                onClick = {
                    openingJob.value?.cancel()
                    onClick()
                },
            )
    } else {
        baseModifier
    }

    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        val style = LocalTooltipStyle.current
        val contentShape = RoundedCornerShape(style.cornerRadius)
        WithContentColor(
            contentColor = style.contentColor,
            LocalElevationOverlay provides DropdownElevationOverlay,
            LocalTextStyle provides textStyle,
        ) {
            // The menu is declared inside the anchor's Box, so it is positioned relative to that
            // Box and moved by offset (half a unit down by default).
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismissRequest,
                modifier = popupModifier
                    .hoverable(
                        onEnter = { coroutineScope.handleMouseEnter(isHovered, openingJob, onOpenRequest) },
                        onExit = { coroutineScope.handleMouseLeave(isHovered, openingJob, onDismissRequest) },
                    )
                    .background(style.backgroundColor.current, contentShape)
                    .border(1.dp, style.borderColor?.current ?: style.backgroundColor.current, contentShape)
                    .padding(horizontal = 1.unit)
                    .requiredWidthIn(max = maxWidth),
                offset = offset,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                tooltip()
            }
        }
        anchor()
    }
}

private fun CoroutineScope.handleMouseEnter(
    isHovered: MutableState<Boolean>,
    openingJob: MutableState<Job?>,
    onOpenRequest: () -> Unit,
) {
    // Set before scheduling so a dismiss timer already running from an earlier exit sees the
    // pointer as back.
    isHovered.value = true

    // Re-entering restarts the 400 ms wait instead of stacking several opens.
    openingJob.value?.cancel()
    // Once the delay passes, the open runs unconditionally; only an exit or a click, by cancelling
    // this job, stops it.
    openingJob.value = launch {
        delayAndRun {
            onOpenRequest()
        }
    }
}

private fun CoroutineScope.handleMouseLeave(
    isHovered: MutableState<Boolean>,
    openingJob: MutableState<Job?>,
    onDismissRequest: () -> Unit,
) {
    isHovered.value = false
    // A pointer that leaves within 400 ms never triggers the open.
    openingJob.value?.cancel()
    openingJob.value = null

    // The dismiss job is not stored or cancelled; each one decides by checking the hover flag
    // after its delay, so several can run at once without conflict.
    launch {
        delayAndRun {
            if (!isHovered.value) {
                onDismissRequest()
            }
        }
    }
}

// Short delay so that brief hovers don't toggle the popup.
private suspend fun delayAndRun(block: () -> Unit) {
    // delay is cancellable, so cancelling the job during the wait skips the block.
    delay(400.milliseconds)
    block()
}
