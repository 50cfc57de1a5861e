/*
 * Builds a chat input row: a multi-line text field with pasted attachments shown above the text,
 * plus a send or stop button beside it. Key events on the field drive everything: a line-break
 * chord edits the text at the selection, Enter sends, and paste reads the clipboard through
 * processAttachments into the shared attachments list, which the decoration box renders with
 * ChatAttachment. Sending clears both the text and the attachments but passes only the text to
 * onSendMessage. A notification state shows a warning that clears itself after three seconds, and
 * focus returns to the field whenever processing ends.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.input

import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.app.desktop.compose.input.matches
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.common.mime.FileMatcherManager
import com.jetbrains.toolbox.desktop.clipboard.AttachmentTypes
import com.jetbrains.toolbox.desktop.clipboard.ClipboardImpl
import com.jetbrains.toolbox.desktop.image.ImageBitmap
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.WarningMessage
import com.jetbrains.toolbox.ui.icons.LanguageIcon
import com.jetbrains.toolbox.ui.navigation.enter
import com.jetbrains.toolbox.ui.navigation.lineBreak
import com.jetbrains.toolbox.ui.navigation.paste

import java.awt.image.BufferedImage

import kotlinx.coroutines.delay

import okio.Path

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette.General
import org.jetbrains.crystal.theme.CrystalPalette.Grays
import org.jetbrains.crystal.theme.ThemeColor
import org.tinylog.kotlin.Logger

/**
 * Background painted behind each attachment tile's close button.
 */
private val AttachmentCloseTintColor = ThemeColor(Grays.white26, Grays.black20)

/**
 * Default placement for the send and stop tooltips: anchored at the button's center-start, aligned
 * top-start, and shifted half a unit to the left.
 */
val SendButtonTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.CenterStart,
    alignment = Alignment.TopStart,
    offset = DpOffset((-0.5).unit, 0.unit)
)

/**
 * Applied only to the send icon; the stop icon keeps the IconButton default tint.
 */
private val SendButtonTintColor = ThemeColor(Grays.gray6, Grays.gray11)

/**
 * While isProcessing is true, Enter does not send and the send button is replaced by a stop
 * button; if onStopGeneration is null, the button slot stays empty.
 */
@Composable
fun MessageInput(
    isProcessing: Boolean = false,
    modifier: Modifier = Modifier,
    textFieldModifier: Modifier = Modifier,
    tooltipPlacement: TooltipPlacement = SendButtonTooltipPlacement,
    onSendMessage: (String) -> Unit,
    onStopGeneration: (() -> Unit)? = null
) {
    val i18n = LocalI18n.current
    // Held as a TextFieldValue rather than a String so the line-break handler can read and set the
    // selection.
    var message by remember { mutableStateOf(TextFieldValue("")) }
    // Remembered per composition; the paste handler caps it at 10 entries.
    val attachments = remember { mutableStateListOf<ChatAttachmentModel>() }
    // An empty or blank value means no warning is shown.
    val notification = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    // Blank text blocks the send even when attachments exist, and in that case the attachments are
    // kept. State is cleared before the callback runs, so the callback sees an empty field.
    fun onSendMessageInternal() {
        if (message.text.isNotBlank()) {
            val userMessage = message.text
            message = TextFieldValue("")
            attachments.clear()
            onSendMessage(userMessage)
        }
    }

    // Keyed on !isProcessing, so the effect restarts on every toggle but requests focus only once
    // processing has ended, and also on first composition when not processing.
    LaunchedEffect(!isProcessing) {
        if (!isProcessing) {
            focusRequester.requestFocus()
        }
    }
    // The inner LaunchedEffect(Unit) starts when the warning enters composition and clears it
    // after 3000 ms; a new message set while one is showing does not restart the timer.
    if (notification.value.isNotBlank()) {
        WarningMessage {
            Text(notification.value)
            LaunchedEffect(Unit) {
                delay(3000)
                notification.value = ""
            }
        }
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Height bounds and weight are added after the caller's modifier, so the field fills the
        // width left over by the fixed-size button box.
        val styledModifier = textFieldModifier
            .heightIn(min = TextFieldMinHeight, max = TextFieldMaxHeight)
            .weight(1f)
            .onPreviewKeyEvent {
                // Line break inserts a newline at the cursor, Enter sends, paste adds clipboard attachments
                when {
                    // Only key-down events are handled; returning false lets every other event
                    // reach the text field.
                    it.type != KeyEventType.KeyDown -> false
                    it.matches(lineBreak) -> {
                        // A reversed selection has start > end, so the smaller index is picked
                        // either way and the selected text is replaced. Example: "abcdef" with
                        // start=4, end=1 gives "a" + "\n" + "ef", and the cursor is placed at 2.
                        val startText = message.text.take(
                            if (message.selection.reversed) message.selection.end
                            else message.selection.start
                        )
                        val endText = message.text.substring(
                            if (message.selection.reversed) message.selection.start
                            else message.selection.end
                        )
                        message = message.copy(
                            text = startText + "\n" + endText,
                            selection = TextRange(startText.length + 1)
                        )
                        true
                    }

                    // Enter is consumed even while processing, so it never inserts a newline, and
                    // the text is kept for later.
                    it.matches(enter) -> {
                        if (!isProcessing) {
                            onSendMessageInternal()
                        }
                        true
                    }

                    // The result of processAttachments decides consumption: true stops the default
                    // paste, and false lets the clipboard text be inserted. Example: with 9
                    // attachments, pasting 3 files adds one, skips two, and sets the warning.
                    it.matches(paste) -> processAttachments { attachment ->
                        if (attachment is ChatAttachmentModel.File && !isSupported(attachment.mediaType)) {
                            Logger.debug { "Skipping unsupported media type: ${attachment.mediaType}" }
                        } else if (attachments.size < 10) {
                            attachments.add(attachment)
                        } else {
                            Logger.debug { "Skipping attachment, too many attachments: $attachment" }
                            notification.value = i18n.tr("Can't attach more than 10 files")
                        }
                    }

                    else -> false
                }
            }
            .focusRequester(focusRequester)
        BasicTextField(
            value = message,
            onValueChange = {
                message = it
            },
            modifier = styledModifier,
            enabled = true,
            readOnly = false,
            textStyle = TextFieldTextStyle,
            singleLine = false,
            cursorBrush = SolidColor(General.primaryText.current),
            decorationBox = { innerTextField ->
                VerticalZebra(spacing = 1.unit) {
                    // The attachment strip appears only when the list is non-empty and scrolls
                    // horizontally instead of wrapping.
                    if (attachments.isNotEmpty()) {
                        HorizontalZebra(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            spacing = 0.5.unit
                        ) {
                            attachments.forEach { attachment ->
                                ChatAttachment(attachment) { attachments.remove(attachment) }
                            }
                        }
                    }
                    CompositionLocalProvider(LocalTextStyle provides TextFieldTextStyle) {
                        Box(
                            modifier = Modifier.heightIn(min = TextFieldMinHeight, max = TextFieldMaxHeight),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder sits in the same Box under the inner field and shows
                            // only while the text is empty.
                            if (message.text.isEmpty()) {
                                Text(i18n.tr("Start working with JetBrains"), color = General.secondaryText.current)
                            }
                            innerTextField()
                        }
                    }
                }
            }
        )
        // The fixed-size box keeps the row layout stable when the button switches between send and
        // stop or disappears.
        Box(
            modifier = Modifier.size(defaultIconContainerSize),
            contentAlignment = Alignment.Center
        ) {
            if (!isProcessing) {
                TooltipArea(
                    tooltip = { HotkeyTooltip(i18n.tr("Send"), enter) },
                    delayMillis = 1000,
                    tooltipPlacement = tooltipPlacement
                ) {
                    IconButton(
                        GenericImageKeys.chatSend,
                        tint = SendButtonTintColor.current,
                        onClick = {
                            onSendMessageInternal()
                        }
                    )
                }
            } else if (onStopGeneration != null) {
                TooltipArea(
                    tooltip = { HotkeyTooltip(i18n.tr("Stop")) },
                    delayMillis = 1000,
                    tooltipPlacement = tooltipPlacement
                ) {
                    IconButton(
                        GenericImageKeys.chatStop,
                        size = defaultIconContainerSize,
                        onClick = onStopGeneration
                    )
                }
            }
        }
    }
}

// Every media type is currently accepted
private fun isSupported(mediaType: MediaType): Boolean {
    return true
}

/**
 * Checks the clipboard for an image, then a file list, then a URI, and the first match wins. An
 * image appends one attachment and returns true. A non-empty file list returns true even if the
 * callback skips every entry, while an empty list counts as absent. A URI, or anything else,
 * returns false.
 */
private fun processAttachments(
    append: (ChatAttachmentModel) -> Unit
): Boolean {
    val content = ClipboardImpl.getContent()
    (content?.getData(AttachmentTypes.Image.IMAGE) as ImageBitmap?)?.let {
        append(ChatAttachmentModel.Image("", it))
        return true
    }
    (content?.getData(AttachmentTypes.Application.FILES) as List<Path>?)?.ifEmpty { null }?.forEach { path ->
        val mediaType = FileMatcherManager.getMediaType(path) ?: MediaTypes.Text.PLAIN
        append(ChatAttachmentModel.File(path = path, mediaType = mediaType))
    }?.let { return true }
    (content?.getData(AttachmentTypes.Text.URI) as String?)?.let {
        // Pasted links are not turned into attachments
        return false
    }
    return false
}

@Composable
fun ChatAttachment(attachment: ChatAttachmentModel, onClose: () -> Unit) {
    val cursorModifier = Modifier.cursor(PointerIcon.Hand)
    // The click does nothing, but it gives the tile a hand cursor and a press indication.
    val noopClick = cursorModifier.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = rememberDefaultIndication(1.unit),
        onClick = {}
    )
    // Every tile is fixed at 10×10 units inside a 1 dp rounded border.
    val containerModifier = noopClick
        .border(width = 1.dp, color = General.secondaryBorder.current, shape = RoundedCornerShape(1.unit))
        .padding(0.5.unit)
        .sizeIn(minWidth = 10.unit, minHeight = 10.unit, maxWidth = 10.unit, maxHeight = 10.unit)
    Box(modifier = containerModifier, contentAlignment = Alignment.TopStart) {
        when (attachment) {
            is ChatAttachmentModel.File -> {
                VerticalZebra(spacing = 0.5.unit) {
                    val mediaType = attachment.mediaType
                    // A file tile shows an icon chosen from the media type's presentation, with
                    // the file name below it.
                    LanguageIcon(mediaType.presentation(), 6.unit, 10.unit, Modifier, tint = Color.Unspecified)
                    Text(
                        attachment.path.name,
                        style = MaterialTheme.typography.body1,
                        color = General.secondaryText.current
                    )
                }
            }

            is ChatAttachmentModel.Image -> {
                // The stored bitmap value is cast to BufferedImage and converted on every
                // recomposition, then scaled with Fit to keep its aspect ratio.
                Image(
                    bitmap = (attachment.imageBitmap.value as BufferedImage).toComposeImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(10.unit),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit
                )
            }
        }
        // The close button overlays the top-end corner of the content; onClose is where the caller
        // removes the tile from its list.
        IconButton(
            GenericImageKeys.close,
            modifier = Modifier.background(AttachmentCloseTintColor.current, RoundedCornerShape(0.5.unit))
                .align(Alignment.TopEnd),
            onClick = onClose
        )
    }
}

/**
 * These bounds are applied both to the field modifier and to the inner Box that holds the
 * placeholder.
 */
private val TextFieldMinHeight = 21.dp
private val TextFieldMaxHeight = 16.unit

/**
 * The getter is composable so the color follows the current theme; JvmName pins the JVM getter
 * name.
 */
val TextFieldTextStyle: TextStyle
    @Composable
    @JvmName("getTextFieldTextStyle")
    get() = MaterialTheme.typography.body1.copy(
        color = General.primaryText.current,
        fontSize = 14.sp,
        lineHeight = 17.sp
    )
