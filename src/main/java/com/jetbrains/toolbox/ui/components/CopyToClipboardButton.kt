package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.animations.rememberResettableState
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT

/**
 * copy button size
 */
val COPY_BUTTON_SIZE = getUnit(2.25)

/**
 * provides a [CopyToClipboardScope] to the content and shows a copy tooltip over it
 *
 * @see CopyTooltip
 */
@Composable
fun CopyToClipboard(
    enabled: Boolean = true,
    content: @Composable CopyToClipboardScope.() -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    // The scope only forwards copy requests to the clipboard as an AnnotatedString.
    val contentScope = remember {
        object : CopyToClipboardScope {
            override fun copy(text: String) {
                clipboardManager.setText(AnnotatedString(text))
            }
        }
    }
    CopyTooltip(enabled = enabled) {
        contentScope.content()
    }
}

/**
 * button for copying text to clipboard
 *
 * @param contentDescription content description for accessibility
 * @param enabled whether the button is enabled
 * @param imageSize size of the icon
 * @param size size of the button
 * @param tint a variant of the parent content color when this element is enabled, or disabled respectively
 * @param textProvider lambda for deferring evaluation of the text to copy until copy button is clicked
 *
 * @see CopyToClipboardButton
 */
@Suppress("DuplicatedCode")
@Composable
fun CopyToClipboardButton(
    contentDescription: String,
    enabled: Boolean = true,
    imageSize: Dp = getUnit(2),
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    textProvider: () -> String,
) {
    val isClicked = remember {
        mutableStateOf(false)
    }
    val scope = rememberCoroutineScope()
    val resetJob = remember { mutableStateOf<Job?>(null) }
    CopyToClipboard(enabled = enabled) {
        val icon = if (isClicked.value) {
            GenericImageKeys.Checkmark
        } else {
            GenericImageKeys.Copy
        }
        IconButton(
            icon = icon,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            enabled = enabled,
            size = size,
            iconSize = imageSize,
            contentDescription = contentDescription,
            tint = tint,
            onClick = {
                if (enabled) {
                    // The text is evaluated only at click time.
                    copy(textProvider())
                    isClicked.value = true
                    // The reset runs in the composition's scope, so it is cancelled if the button
                    // leaves composition.
                    resetJob.value?.cancel()
                    resetJob.value = scope.launch {
                        resetClicked(isClicked)
                    }
                }
            },
        )
    }
}

/** Shows the copy icon again once the checkmark has been shown for a while. */
private suspend fun resetClicked(isClicked: MutableState<Boolean>) {
    delay(RESETTABLE_STATE_TIMEOUT)
    isClicked.value = false
}

/**
 * button for copying text to clipboard
 *
 * @param textToCopy text to copy to clipboard
 * @param contentDescription content description for accessibility
 * @param imageSize size of the icon
 * @param size size of the button
 * @param tint a variant of the parent content color when this element is enabled, or disabled respectively
 *
 * @see CopyToClipboardButton
 */
@Composable
fun CopyToClipboardButton(
    textToCopy: String,
    contentDescription: String,
    imageSize: Dp = getUnit(2),
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    // Keyed on textToCopy, so the provider is a new lambda only when the text changes.
    val textProvider = remember(textToCopy) {
        { textToCopy }
    }
    CopyToClipboardButton(
        textProvider = textProvider,
        contentDescription = contentDescription,
        imageSize = imageSize,
        size = size,
        tint = tint,
    )
}

/**
 * tooltip shown when hovering over text (maybe clipped) or button to copy it to the clipboard
 *
 * @param modifier modifier to apply to the parent container
 * @param content the content for which we want to show the tooltip
 */
@Suppress("DuplicatedCode")
@Composable
fun CopyTooltip(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    delay: Duration = 500.milliseconds,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(0.dp, 16.dp)),
    content: @Composable () -> Unit,
) {
    val i18n = LocalI18n.current
    val defaultTooltipText = i18n.tr("Copy to clipboard")
    val copiedTooltipText = i18n.tr("Copied!")
    val tooltipText = rememberResettableState(defaultTooltipText)
    val parentBounds = remember { mutableStateOf(Rect.Zero) }
    val popupPosition = remember { mutableStateOf(Offset.Zero) }
    val isVisible = remember { mutableStateOf(false) }
    // This starts from the initial value, so a tooltip enabled from the start works at once. Only
    // later re-enabling waits for the delay.
    val isEnabled = remember { mutableStateOf(enabled) }
    val scope = rememberCoroutineScope()
    val showingJob = remember { mutableStateOf<Job?>(null) }
    val enablingJob = remember { mutableStateOf<Job?>(null) }

    // Move and Exit positions are relative to this box, so adding its window top-left puts them in
    // window coordinates, the same space as parentBounds. For example, a box at (100, 40) with the
    // pointer at (10, 5) gives (110, 45). Enter always restarts the show delay, while Move and
    // Exit hide only when that point lies outside the parent bounds.
    Box(modifier = modifier.onGloballyPositioned { parentBounds.value = it.boundsInWindow() }.onPointerEvent(eventType = PointerEventType.Enter) { startShowing(scope, showingJob, delay, isVisible) }.onPointerEvent(eventType = PointerEventType.Move) { hideIfNotHovered(parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText, parentBounds.value.topLeft + it.getPosition()) }.onPointerEvent(eventType = PointerEventType.Exit) { hideIfNotHovered(parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText, parentBounds.value.topLeft + it.getPosition()) }.pointerInput(Unit) {
            detectDown {
                // This stays as the tooltip text until hide or disable resets it to the default.
                tooltipText.value = copiedTooltipText
            }
        }) {
        content()

        // Both flags must hold, so a pending show does not open the popup while disabled.
        if (isVisible.value && isEnabled.value) {
            Popup(
                popupPositionProvider = tooltipPlacement.positionProvider(Offset.Zero),
                onDismissRequest = { isVisible.value = false },
            ) {
                // Popup pointer positions are relative to the popup box, so its window position is
                // added before checking against the parent bounds. Pointer movement inside the
                // popup but outside the parent still hides the tooltip.
                Box(modifier = Modifier.onGloballyPositioned { popupPosition.value = it.positionInWindow() }.onPointerEvent(eventType = PointerEventType.Move) { hideIfNotHovered(parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText, popupPosition.value + it.getPosition()) }.onPointerEvent(eventType = PointerEventType.Exit) { hideIfNotHovered(parentBounds, defaultTooltipText, showingJob, isVisible, tooltipText, popupPosition.value + it.getPosition()) }) {
                    RichTooltip {
                        Text(tooltipText.value)
                    }
                }
            }
        }
    }

    // Runs again on every change of enabled. Disabling takes effect immediately, while enabling
    // takes effect after the delay.
    LaunchedEffect(enabled) {
        if (enabled) {
            enable(scope, enablingJob, delay, isEnabled)
        } else {
            disable(defaultTooltipText, enablingJob, isEnabled, tooltipText)
        }
    }
}

/**
 * This assumes the event has at least one change, because first() throws on an empty list.
 */
private fun PointerEvent.getPosition(): Offset = changes.first().position

/**
 * convenience function for handling pointer events (e.g. mouse hover) [PointerEventType]
 *
 * @param eventType type of event in which we are interested
 * @param pass at what event pass we want to intercept the event
 * @param onEvent for what to do when we are interested in the events
 */
private fun Modifier.onPointerEvent(
    eventType: PointerEventType,
    pass: PointerEventPass = PointerEventPass.Main,
    onEvent: AwaitPointerEventScope.(event: PointerEvent) -> Unit,
): Modifier {
    // The handler coroutine restarts whenever eventType, pass or onEvent changes.
    return this.pointerInput(eventType, pass, onEvent) {
        awaitPointerEventScope {
            // The loop runs until pointerInput cancels it. Events of other types are skipped
            // without being consumed.
            while (true) {
                val event = awaitPointerEvent(pass)
                if (event.type == eventType) {
                    onEvent(event)
                }
            }
        }
    }
}

/**
 * performs given action when pointer is down (e.g. mouse button click)
 */
internal suspend fun PointerInputScope.detectDown(onDown: (Offset) -> Unit) {
    while (true) {
        awaitPointerEventScope {
            // The Initial pass reaches this parent before its children see the event on the Main
            // pass, so the press is noticed even when the content handles the click. The event is
            // not consumed.
            val pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
            pointerEvent.changes.firstOrNull { it.changedToDown() }?.let { change ->
                onDown(change.position)
            }
        }
    }
}

private fun startShowing(
    scope: CoroutineScope,
    showingJob: MutableState<Job?>,
    delay: Duration,
    isVisible: MutableState<Boolean>,
) {
    // Cancelling first means repeated Enter events restart the delay instead of stacking pending
    // shows.
    showingJob.value?.cancel()
    showingJob.value = scope.launch {
        kotlinx.coroutines.delay(delay)
        isVisible.value = true
    }
}

private fun hide(
    defaultTooltipText: String,
    showingJob: MutableState<Job?>,
    isVisible: MutableState<Boolean>,
    tooltipText: MutableState<String>,
) {
    // Cancelling the pending show keeps a pointer that leaves before the delay ends from ever
    // showing the tooltip.
    showingJob.value?.cancel()
    isVisible.value = false
    tooltipText.value = defaultTooltipText
}

private fun enable(
    scope: CoroutineScope,
    enablingJob: MutableState<Job?>,
    delay: Duration,
    isEnabled: MutableState<Boolean>,
) {
    enablingJob.value?.cancel()
    enablingJob.value = scope.launch {
        kotlinx.coroutines.delay(delay)
        isEnabled.value = true
    }
}

private fun disable(
    defaultTooltipText: String,
    enablingJob: MutableState<Job?>,
    isEnabled: MutableState<Boolean>,
    tooltipText: MutableState<String>,
) {
    enablingJob.value?.cancel()
    isEnabled.value = false
    tooltipText.value = defaultTooltipText
}

private fun hideIfNotHovered(
    parentBounds: MutableState<Rect>,
    defaultTooltipText: String,
    showingJob: MutableState<Job?>,
    isVisible: MutableState<Boolean>,
    tooltipText: MutableState<String>,
    globalPosition: Offset,
) {
    // Before the first layout the bounds are Rect.Zero, which contains no point, so any check
    // hides. Right and bottom edges count as outside.
    if (!parentBounds.value.contains(globalPosition)) {
        hide(defaultTooltipText, showingJob, isVisible, tooltipText)
    }
}
