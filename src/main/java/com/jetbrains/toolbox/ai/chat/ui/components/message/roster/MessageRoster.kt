/*
 * Renders a chat's messages as one vertically scrolling column, capped at a maximum width, with a
 * hover-only scrollbar and a floating button that jumps to the end. Several effects share the
 * scroll state: one follows the end as content grows, one tracks whether the user is at the
 * bottom, and one shows or hides the button by the distance left to scroll. Heights measured from
 * the viewport, the last user message and the last reply feed a dynamic bottom spacer. With that
 * spacer, a fresh message and its reply can start at the top of the viewport instead of hugging
 * the bottom.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.animation.expandIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkOut
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.PaddingValues

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.ui.maxChatWidth
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget
import com.jetbrains.toolbox.ai.chat.ui.widgets.toRosterWidgets
import com.jetbrains.toolbox.ai.chat.ui.widgets.Widget

import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SmoothScrollingDirection
import org.jetbrains.crystal.SmoothScrollingDirectionProvider
import org.jetbrains.crystal.LocalSmoothScrollingDirection
import org.jetbrains.crystal.DefaultButtonShape
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.VerticalScrollbar
import org.jetbrains.crystal.layout.defaultScrollbarPadding
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Gap below every widget in the column.
 */
private val WidgetBottomPadding = getUnit(2)

/**
 * Spacer always appended after the last widget, and counted in the dynamic spacer calculation.
 */
private val ViewportMandatoryBottomSpacer = getUnit(2)

/**
 * The scroll-to-end button appears only when more than one widget padding plus the mandatory
 * spacer remains below the visible area.
 */
private val ScrollToEndButtonThreshold = WidgetBottomPadding + ViewportMandatoryBottomSpacer

@Composable
fun MessageRoster(
    chat: ExistingChatState,
    storage: ChatStorageEntity,
    modifier: Modifier = Modifier,
    scrollableModifier: Modifier = Modifier,
    scrollbarModifier: Modifier = Modifier,
    scrollbarPadding: PaddingValues = defaultScrollbarPadding,
    maxWidth: Dp = maxChatWidth,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val verticalScrollState = rememberScrollState()
    var scrollbarVisible by remember { mutableStateOf(false) }
    val scrollbarAdapter = rememberScrollbarAdapter(verticalScrollState)
    var isAtTheBottom by remember { mutableStateOf(true) }
    var displayScrollToEndButton by remember { mutableStateOf(false) }
    // Converted to pixels because it is compared with raw scroll offsets, and recomputed if
    // density changes.
    val scrollToEndButtonThreshold = remember(density) {
        with(density) { ScrollToEndButtonThreshold.roundToPx() }
    }
    var viewportHeight by remember { mutableStateOf(0.dp) }
    var lastUserWidgetHeight by remember { mutableStateOf(0.dp) }
    // Null means the last widget is a user message with no reply after it yet.
    var lastWidgetHeight by remember { mutableStateOf<Dp?>(null) }
    var viewportDynamicSpacer by remember { mutableStateOf(0.dp) }

    // Follows the end of the content as it grows, but only while the user is at the bottom or
    // while the newest widget is a user message.
    LaunchedEffect(
        verticalScrollState.canScrollForward,
        verticalScrollState.maxValue,
        lastWidgetHeight,
    ) {
        if (verticalScrollState.canScrollForward && (isAtTheBottom || lastWidgetHeight == null)) {
            verticalScrollState.animateScrollTo(verticalScrollState.maxValue)
        }
    }

    // Pads the content so the last user message and its reply can fill the viewport
    LaunchedEffect(viewportHeight, lastUserWidgetHeight, lastWidgetHeight) {
        // Example: a 600dp viewport, a 100dp user message and a 200dp reply give a spacer of 300dp
        // minus the mandatory spacer, floored at zero.
        val currentChatWidgetHeight = (lastWidgetHeight ?: 0.dp)
        val newViewportDynamicSpacer =
            maxOf(
                viewportHeight -
                    (lastUserWidgetHeight +
                        currentChatWidgetHeight +
                        ViewportMandatoryBottomSpacer),
                0.dp,
            )
        // Once the reply has grown enough to use up the spacer, clearing this stops the first
        // effect from auto-scrolling as the reply keeps growing.
        if (viewportDynamicSpacer > 0.dp && newViewportDynamicSpacer == 0.dp) {
            isAtTheBottom = false
        }
        viewportDynamicSpacer = newViewportDynamicSpacer
    }

    // Keeps isAtTheBottom in step with the scroll position, re-evaluated whenever scrolling starts
    // or stops or the scrollable range changes.
    LaunchedEffect(
        verticalScrollState.isScrollInProgress,
        verticalScrollState.canScrollForward,
        verticalScrollState.lastScrolledForward,
    ) {
        // Nothing left below means the view is at the end, whatever scrolled it there.
        if (!verticalScrollState.canScrollForward) {
            isAtTheBottom = true
        }
        // Scrolling backward while content remains below counts as leaving the bottom.
        if (
            verticalScrollState.canScrollForward && verticalScrollState.lastScrolledBackward
        ) {
            isAtTheBottom = false
        }
    }

    LaunchedEffect(
        verticalScrollState,
        scrollToEndButtonThreshold
    ) {
        // Remaining distance to the end in pixels; distinctUntilChanged emits only on flips, and
        // debounce waits 200 ms before showing the button and 100 ms before hiding it.
        snapshotFlow { verticalScrollState.maxValue - verticalScrollState.value }
            .map { it > scrollToEndButtonThreshold }
            .distinctUntilChanged()
            .debounce { if (it) 200 else 100 }
            .collect {
                displayScrollToEndButton = it
            }
    }

    // Widgets below are recreated when the session changes, while state remembered above this
    // point, including the scroll position, is kept.
    key(chat.session) {
        BoxWithConstraints(
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    viewportHeight = with(density) {
                        coordinates.size.height.toDp()
                    }
                }
                .hoverable(
                    onEnter = { scrollbarVisible = true },
                    onExit = { scrollbarVisible = false }
                )
                .fillMaxSize()
                .scrollable(
                    state = verticalScrollState,
                    orientation = Orientation.Vertical,
                    reverseDirection = true,
                )
                .then(modifier),
            contentAlignment = Alignment.TopCenter,
        ) {
            SmoothScrollingDirectionProvider {
                val smoothScrollingDirection = LocalSmoothScrollingDirection.current
                Box(
                    modifier = Modifier
                        .padding(
                            horizontal = getUnit(1),
                        )
                        .clip(RoundedCornerShape(getUnit(1)))
                        .heightIn(max = maxHeight)
                        .widthIn(max = maxWidth),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Column scrolling is disabled while the smooth-scrolling direction is
                    // horizontal.
                    Column(
                        modifier = Modifier
                            .verticalScroll(
                                state = verticalScrollState,
                                enabled = smoothScrollingDirection != SmoothScrollingDirection.Horizontal
                            )
                            .then(scrollableModifier),
                    ) {
                        // Each entry pairs a widget with a flag that is true for the last one.
                        val roster = storage.toRosterWidgets()
                        roster.forEach { (widget, lastWidget) ->
                            val currentWidgetModifier = if (lastWidget) {
                                // Only the last widget is measured: a user message records its
                                // height and clears the reply height, and any other widget records
                                // its height as the reply height.
                                Modifier.onGloballyPositioned { coordinates ->
                                    val widgetHeight =
                                        with(density) { coordinates.size.height.toDp() }
                                    if (widget is MessageRosterWidget.UserWidget) {
                                        lastUserWidgetHeight = widgetHeight
                                        lastWidgetHeight = null
                                    } else {
                                        lastWidgetHeight = widgetHeight
                                    }
                                }
                            } else {
                                Modifier
                            }
                            Box(
                                modifier = currentWidgetModifier
                                    .padding(bottom = WidgetBottomPadding),
                                propagateMinConstraints = false,
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Widget(widget)
                            }
                        }
                        // The dynamic spacer is emitted only when positive, so a reply taller than
                        // the viewport gets no extra space.
                        val finalViewportDynamicSpacer = max(0.dp, viewportDynamicSpacer)
                        if (finalViewportDynamicSpacer > 0.dp) {
                            Spacer(Modifier.height(finalViewportDynamicSpacer))
                        }
                        // Always present, keeping a fixed gap at the end of the content.
                        Spacer(Modifier.height(ViewportMandatoryBottomSpacer))
                    }
                }
            }
            // Shown only while the pointer is over the roster.
            VerticalScrollbar(
                scrollbarVisible,
                scrollbarAdapter,
                Modifier.align(Alignment.CenterEnd).then(scrollbarModifier),
                padding = scrollbarPadding,
            )
            // Scales and expands in from the bottom centre, and reverses that on exit.
            FadeInOut(
                displayScrollToEndButton,
                Modifier.align(Alignment.BottomCenter),
                enter = scaleIn(animationSpec = fastTween()) +
                        expandIn(animationSpec = fastTween(), expandFrom = Alignment.BottomCenter),
                exit = scaleOut(animationSpec = fastTween()) +
                        shrinkOut(animationSpec = fastTween(), shrinkTowards = Alignment.BottomCenter),
            ) {
                // Launched in the remembered scope because the click handler cannot suspend.
                ScrollToEndButton {
                    scope.launch { verticalScrollState.animateScrollTo(verticalScrollState.maxValue) }
                }
            }
        }
    }
}

/**
 * Button that floats above the bottom edge on a popup-coloured background. The bottom padding is
 * applied before the background, so it lifts the button away from the edge without being painted.
 */
@Composable
private fun ScrollToEndButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .padding(bottom = getUnit(2))
            .background(CrystalPalette.General.popupBackground.current, DefaultButtonShape),
    ) {
        ScrollToEndLabel()
    }
}
