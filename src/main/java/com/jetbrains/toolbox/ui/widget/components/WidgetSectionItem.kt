/*
 * Renders a widget section that shows at most six rows and, when there are more, hides the rest
 * behind a toggle panel laid over the section's bottom edge, with the seventh row shown as a thin
 * peek strip. WidgetSectionItem runs the content lambda to collect a header and rows, works out
 * the collapsed state from a saveable expanded flag, and registers the header, the visible rows
 * and the toggle panel for section navigation in that order. The toggle panel and the peek share
 * one MutableInteractionSource, so hovering, focusing or pressing the panel blurs the peek row.
 * Collapsing also launches a scroll that brings the section back into view.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionItemScope

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.blurContent
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/** Fixed height of the collapsed peek strip. */
private val PeekHeight = 3.unit

/** Blur strength applied to the seventh row while the collapse panel is hovered, focused or pressed. */
private val PeekBlurSigma = 1.dp

/**
 * Scroll animation used to bring the section back into view after it is collapsed.
 */
internal val CollapseScrollAnimation = tween<Float>(
    durationMillis = 300,
    easing = EaseOut,
)
/**
 * Bottom padding is zero so the peek strip sits at the section's bottom edge, exactly under the
 * toggle panel, which has the same PeekHeight.
 */
private val CollapsedSectionPadding = PaddingValues(
    start = 0.75.unit,
    top = 0.75.unit,
    end = 0.75.unit,
    bottom = 0.unit,
)
/**
 * Bottom padding of PeekHeight reserves a strip below the last row for the toggle panel, so the
 * panel does not cover real content when expanded.
 */
private val ExpandedSectionPadding = PaddingValues(
    start = 0.75.unit,
    top = 0.75.unit,
    end = 0.75.unit,
    bottom = PeekHeight,
)
/**
 * Only the bottom corners are rounded, so the panel follows the section's bottom corners.
 */
private val ToggleSectionPanelShape = RoundedCornerShape(
    bottomStart = widgetSectionCornerRadius,
    bottomEnd = widgetSectionCornerRadius,
)
/**
 * The indication draws these colors as vertical gradients that run from transparent at the top to
 * the given color at the bottom.
 */
private val ToggleSectionPanelDefaultColor = ThemeColor(
    light = Color(0xFFF4EFFA).copy(alpha = 0.4f),
    dark = Color(0xFF2F223E).copy(alpha = 0.4f),
)
private val ToggleSectionPanelActiveFillColor = ThemeColor(
    light = Color(0xFFF4EFFA).copy(alpha = 0.4f),
    dark = Color(0xFF2F1F3D).copy(alpha = 0.7f),
)
private val ToggleSectionPanelActiveOverlayColor = ThemeColor(
    light = CrystalPalette.Grays.black100.copy(alpha = 0.15f),
    dark = CrystalPalette.Grays.white100.copy(alpha = 0.10f),
)
private val ToggleSectionPanelIconSize = 2.unit

/**
 * Throws IllegalArgumentException when the content declares no header or the header has no key;
 * sections with six or fewer rows get the plain widgetSectionPadding and no toggle panel.
 */
@Composable
fun WidgetSectionItem(
    sectionId: SectionId,
    modifier: Modifier = Modifier,
    content: WidgetSectionItemScope.() -> Unit,
) {
    // The scope is rebuilt on every recomposition by running content again, so the header and rows
    // always reflect the latest lambda.
    val scope = WidgetSectionItemScope().apply(content)
    val headerScope = requireNotNull(scope.getHeaderScope()) { "WidgetSectionItem requires a header { ... } block." }

    val headerKey = requireNotNull(headerScope.key) { "WidgetSectionItem header requires a key." }
    // Starts collapsed; the flag only has an effect when there are hidden items.
    var expanded by rememberSaveable { mutableStateOf(false) }

    val allItems = scope.getItems()
    // Example: with 9 items, rows 0 to 5 are shown, row 6 becomes the peek, and rows 7 and 8 stay
    // hidden; with exactly 6 items everything shows and no toggle exists.
    val hasHiddenItems = allItems.size > 6
    val isCollapsed = hasHiddenItems && !expanded
    val displayItems = if (isCollapsed) allItems.take(6) else allItems

    // Wrapping the header key gives the panel a navigation key tied to this section and distinct
    // from the header's own.
    val togglePanelKey = TogglePanelKey(headerKey)
    val nav = rememberWidgetSectionNavigation()
    // The order header, visible rows, toggle panel sets the navigation order; hidden rows and the
    // peek row are never registered while collapsed, so focus cannot reach them.
    val elements = remember(nav, headerKey, displayItems, hasHiddenItems, togglePanelKey) {
        buildList {
            add(NavigableElement(headerKey, nav.focusRequesterFor(headerKey)))
            displayItems.forEach { item ->
                add(NavigableElement(item.key, nav.focusRequesterFor(item.key)))
            }
            if (hasHiddenItems) {
                add(NavigableElement(togglePanelKey, nav.focusRequesterFor(togglePanelKey)))
            }
        }
    }.also { RegisterSectionNavigation(nav, sectionId, it) }
    // Remembered here rather than inside the panel so the peek can read the panel's hover, focus
    // and press state.
    val toggleInteractionSource = remember { MutableInteractionSource() }

    // Clipping to the section shape keeps the overlaid panel and the peek row inside the section's
    // outline.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(widgetSectionShape),
    ) {
        WidgetSection(
            padding = when {
                !hasHiddenItems -> widgetSectionPadding
                isCollapsed -> CollapsedSectionPadding
                else -> ExpandedSectionPadding
            },
            header = { WidgetSectionHeader(nav.navigationTarget(headerKey), headerScope) },
            content = {
                if (allItems.isNotEmpty()) {
                    Column {
                        displayItems.forEach { item ->
                            key(item.key) {
                                item.content(nav.navigationTarget(item.key))
                            }
                        }
                        // Indexing allItems[6] holds because isCollapsed implies more than six
                        // items.
                        if (isCollapsed) {
                            val toggleHovered by toggleInteractionSource.collectIsHoveredAsState()
                            val toggleFocused by toggleInteractionSource.collectIsFocusedAsState()
                            val togglePressed by toggleInteractionSource.collectIsPressedAsState()
                            val isToggleActive = toggleHovered || toggleFocused || togglePressed
                            Peek(isToggleActive) { rowModifier ->
                                allItems[6].content(rowModifier)
                            }
                        }
                    }
                }
            },
        )
        if (hasHiddenItems) {
            val sectionScrollController = LocalSectionScrollController.current
            val scope = rememberCoroutineScope()
            // Remembered so the click handler stays stable across recompositions; it reads and
            // writes the delegated expanded state directly, so it always sees the current value.
            val onToggle = remember(sectionScrollController, scope) {
                {
                    val wasExpanded = expanded
                    expanded = !expanded
                    // Only collapsing scrolls, because the section shrinks and may leave the
                    // viewport; with no scroll controller provided, collapsing just changes the
                    // state.
                    if (wasExpanded) {
                        sectionScrollController?.let { controller ->
                            scope.launch { controller.scrollIntoView(CollapseScrollAnimation, true) }
                        }
                    }
                }
            }
            // Aligned to the bottom so it covers the peek strip when collapsed and fills the
            // reserved bottom padding when expanded.
            ToggleSectionPanel(
                modifier = Modifier.align(Alignment.BottomCenter),
                navigableModifier = nav.navigationTarget(togglePanelKey),
                interactionSource = toggleInteractionSource,
                isCollapsed = isCollapsed,
                onClick = onToggle,
            )
        }
    }
}

/**
 * Gives the row a fixed PeekHeight slot while letting it measure at its natural height,
 * top-aligned, so only its top part takes layout space; the blur is applied only while isActive.
 */
@Composable
private fun Peek(
    isActive: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    val height = modifier.height(PeekHeight)
    Box(modifier = if (isActive) height.blurContent(sigma = PeekBlurSigma) else height) {
        content(
            Modifier.wrapContentHeight(
                align = Alignment.Top,
                unbounded = true,
            )
        )
    }
}

/**
 * Draws the clickable bottom strip that flips the section; its tooltip and chevron direction
 * follow isCollapsed, and its press, hover and focus events go to the shared interaction source.
 */
@Composable
private fun ToggleSectionPanel(
    modifier: Modifier = Modifier,
    navigableModifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource,
    isCollapsed: Boolean,
    onClick: () -> Unit,
) {
    // The State object itself, not its value, is passed to the indication and reused for the icon
    // tint, so focus is collected only once.
    val isFocusedState = interactionSource.collectIsFocusedAsState()
    val indication = rememberToggleSectionPanelIndication(
        shape = ToggleSectionPanelShape,
        defaultColor = ToggleSectionPanelDefaultColor.current,
        activeFillColor = ToggleSectionPanelActiveFillColor.current,
        activeOverlayColor = ToggleSectionPanelActiveOverlayColor.current,
        focused = isFocusedState
    )

    TooltipArea(
        tooltip = {
            val i18n = LocalI18n.current
            Text(if (isCollapsed) i18n.tr("Expand section") else i18n.tr("Collapse section"))
        },
        modifier = modifier,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(1.unit, (-1).unit),
            alignment = Alignment.TopEnd,
        ),
    ) {
        Box(
            modifier = navigableModifier
                .cursor(PointerIcon.Hand)
                .clickable(
                    interactionSource = interactionSource,
                    indication = indication,
                    role = Role.Button,
                    onClick = onClick,
                )
                .fillMaxWidth()
                .height(PeekHeight),
            contentAlignment = Alignment.Center,
        ) {
            val isHovered by interactionSource.collectIsHoveredAsState()
            val isFocused by isFocusedState
            // The chevron points down when collapsed and is turned 180 degrees to point up when
            // expanded; it uses the tertiary tint only while collapsed and neither hovered nor
            // focused.
            Icon(
                GenericImageKeys.chevronDown,
                modifier = if (!isCollapsed) Modifier.rotate(180f) else Modifier,
                tint = if (isCollapsed && !isHovered && !isFocused) CrystalPalette.General.tertiaryIcon.current else CrystalPalette.General.primaryIcon.current,
                size = ToggleSectionPanelIconSize
            )
        }
    }
}

/**
 * Each color becomes a vertical gradient from fully transparent to that color, remembered per
 * color, and the factory is recreated only when the shape or one of the brushes changes.
 */
@Composable
private fun rememberToggleSectionPanelIndication(
    shape: Shape,
    defaultColor: Color,
    activeFillColor: Color,
    activeOverlayColor: Color,
    focused: State<Boolean>? = null,
): ToggleSectionPanelIndicationFactory {
    val defaultBrush = remember(defaultColor) { Brush.verticalGradient(listOf(defaultColor.copy(alpha = 0f), defaultColor)) }
    val activeFillBrush = remember(activeFillColor) { Brush.verticalGradient(listOf(activeFillColor.copy(alpha = 0f), activeFillColor)) }
    val activeOverlayBrush = remember(activeOverlayColor) { Brush.verticalGradient(listOf(activeOverlayColor.copy(alpha = 0f), activeOverlayColor)) }

    return remember(shape, defaultBrush, activeFillBrush, activeOverlayBrush) {
        ToggleSectionPanelIndicationFactory(shape, defaultBrush, activeFillBrush, activeOverlayBrush, focused)
    }
}
