/*
 * Builds a tab switcher: a horizontally scrollable row of tabs with a sliding indicator, optional
 * tooltips and badges, and a content area that shows the selected item. The caller owns the
 * selection and passes `selectedTabIndex` in; clicks and the Ctrl+Tab / Ctrl+Shift+Tab shortcuts
 * only report a new index through `onSwitch`. `TabSwitchTabRow` feeds `TabButton`s into
 * `TabSwitchScrollableTabRow`. That row measures tabs and badge slots in a `SubcomposeLayout`,
 * records each tab's position, then subcomposes the indicator with those positions.
 * `TabSwitchTabContent` renders `items[selectedTabIndex]` on its own, so both composables must
 * receive the same list and index.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.EndBlinker
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.StartBlinker
import org.jetbrains.crystal.theme.CrystalPalette
import kotlin.math.max

val defaultTabHeight = 4.5.getUnit()
private val ContentVerticalPadding = 2.5.getUnit()
/**
 * Applies no horizontal inset and `ContentVerticalPadding` above and below the content.
 */
val DefaultTabSwitchContentPadding = PaddingValues(0.getUnit(), ContentVerticalPadding)
private val SelectedTabFontWeight = FontWeight.Medium
private val DefaultTabFontWeight = FontWeight.Medium
/**
 * Serves in pixels both as the shift of the badge text drawn inside a tab and as the extra gap
 * reserved after a tab that has a badge.
 */
private val DefaultBadgeOffset = IntOffset(8, 0)
private val DefaultScrollableTabRowPadding = 3.getUnit()

/**
 * Stacks the tab row above the content in a `Column`, with the tabs laid out in a `Row`.
 */
@Composable
fun TabSwitchLayout(
    modifier: Modifier = Modifier,
    tabRow: @Composable RowScope.() -> Unit,
    tabContent: @Composable () -> Unit
) {
    Column(modifier) {
        Row {
            tabRow()
        }

        tabContent()
    }
}

/**
 * Consumed by `TabSwitchTabRow`, which maps these to forward and backward steps through
 * `getNextIndex`.
 */
internal val ChangeTab = Hotkey(InputKey.Ctrl, InputKey.Tab)
internal val ChangeTabBack = Hotkey(InputKey.Ctrl, InputKey.Shift, InputKey.Tab)

/**
 * Finds the next enabled tab in the given direction, wrapping around and skipping disabled ones.
 * Example: with items [A enabled, B disabled, C enabled] and current 0 going forward, index 1 is
 * disabled, so it recurses from 1 and returns 2. Going backward from 0, it wraps straight to 2.
 */
private fun getNextIndex(items: List<TabSwitchItem>, currentIndex: Int, increaseIndex: Boolean): Int {
    if (items.isEmpty()) {
        throw IllegalArgumentException("Items cannot be empty")
    }

    // With one item or no enabled item, there is nowhere to move. This check also guarantees that
    // an enabled item exists, so the recursion below always reaches one.
    if (items.size == 1 || items.none { it.enabled }) {
        return currentIndex
    }

    val add = if (increaseIndex) 1 else -1
    val lastIndex = if (increaseIndex) items.size - 1 else 0
    val firstIndex = if (increaseIndex) 0 else items.size - 1

    // `lastIndex` is the edge in the travel direction. Going back from 0 (`lastIndex` 0) yields
    // `firstIndex`, the final item.
    val nextIndex = if (currentIndex == lastIndex) firstIndex else currentIndex + add

    return if (items[nextIndex].enabled) {
        nextIndex
    } else {
        getNextIndex(items, nextIndex, increaseIndex)
    }
}

/**
 * Registers the tab-cycling shortcuts for the current selection and lays the items out as
 * clickable tabs with a pill-shaped 3 dp indicator under the selected one. The indicator offset
 * function is applied with `tabPositions[selectedTabIndex]`, so the index must be within the list.
 */
@Composable
fun TabSwitchTabRow(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (tabIndex: Int, eventGenerator: EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    indicatorColor: Color = if (MaterialTheme.colors.isLight) CrystalPalette.Blues.primaryAccent.light else CrystalPalette.General.primaryText.dark,
    edgePadding: Dp = 3.getUnit(),
    tabDelimiter: Dp = 3.getUnit(),
    tabHeight: Dp = defaultTabHeight
) {
    if (items.isEmpty()) {
        throw IllegalArgumentException("Items cannot be empty")
    }

    // The subscription is keyed on `selectedTabIndex`, so the shortcut lambdas that capture it are
    // tied to the index they were built with. Keyboard switches are tagged
    // `EventGenerator.Keyboard`.
    DisposableShortcutSubscription(selectedTabIndex) {
        addShortcut(ChangeTab, true) {
            onSwitch(getNextIndex(items, selectedTabIndex, true), EventGenerator.Keyboard)
        }
        addShortcut(ChangeTabBack, true) {
            onSwitch(getNextIndex(items, selectedTabIndex, false), EventGenerator.Keyboard)
        }
    }

    TabSwitchScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier.height(tabHeight),
        edgePadding = edgePadding,
        tabDelimiter = tabDelimiter,
        indicator = { tabPositions ->
            val offsetModifier = Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]).fillMaxWidth()

            Box(
                modifier = offsetModifier.height(3.dp)
                    .background(color = indicatorColor, shape = RoundedCornerShape(50))
                    .tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex])
            )
        },
        tabs = {
            items.forEachIndexed { index, tabSwitchItem ->
                key(index, selectedTabIndex) {
                    // Each tab is keyed on both its index and the current selection. A selection
                    // change therefore gives every tab a fresh composition, which resets its
                    // remembered hover and focus flags.
                    TabButton(tabSwitchItem, tabSwitchItem.tooltip, tabHeight, index == selectedTabIndex,
                        indicatorColor) {
                        onSwitch(index, EventGenerator.Mouse)
                    }
                }
            }
        }
    )
}

/**
 * Shows the selected item's `content` with the item as receiver, filling the available space. A
 * `selectedTabIndex` outside the list throws from the list access below.
 */
@Composable
fun TabSwitchTabContent(items: List<TabSwitchItem>, selectedTabIndex: Int, modifier: Modifier = Modifier) {
    if (items.isEmpty()) {
        throw IllegalArgumentException("Items cannot be empty")
    }

    val selectedTabItem = items[selectedTabIndex]
    Box(modifier.fillMaxSize()) {
        when {
            // Scrollable items get a `ScrollableColumn` that takes the padding as a parameter.
            // Other items get a plain `Column` with the padding applied as a modifier.
            selectedTabItem.scrollable -> ScrollableColumn(Modifier.fillMaxSize(), padding = selectedTabItem.contentPadding) {
                with(selectedTabItem) {
                    content()
                }
            }
            else -> Column(Modifier.fillMaxSize().padding(selectedTabItem.contentPadding)) {
                with(selectedTabItem) {
                    content()
                }
            }
        }
    }
}

/**
 * Wraps the tab in a `TooltipArea` only when a tooltip is given. When the item has a badge, it
 * then emits a second sibling tagged "badge" for the row layout.
 */
@Composable
private fun TabButton(
    tabSwitchItem: TabSwitchItem,
    tooltip: (@Composable () -> Unit)? = null,
    height: Dp,
    selected: Boolean,
    indicatorColor: Color,
    onClick: () -> Unit,
) {
    if (tooltip != null) {
        TooltipArea(
            tooltip = tooltip,
        ) {
            TabSwitchTab(
                selected = selected,
                onClick = onClick,
                modifier = tabSwitchItem.modifier,
                height = height,
                indicatorColor = indicatorColor,
                enabled = tabSwitchItem.enabled,
                badge = tabSwitchItem.badge,
                content = tabSwitchItem.tabContent
            )
        }
    } else {
        TabSwitchTab(
            selected = selected,
            onClick = onClick,
            modifier = tabSwitchItem.modifier,
            height = height,
            indicatorColor = indicatorColor,
            enabled = tabSwitchItem.enabled,
            badge = tabSwitchItem.badge,
            content = tabSwitchItem.tabContent
        )
    }
    // This sibling is what `TabSwitchScrollableTabRow` recognises by layoutId. It is measured
    // there to reserve width after the tab but never placed.
    tabSwitchItem.badge?.let { BadgeLayout(it, selected) }
}

/**
 * Text measured by the row layout to size the space after a badged tab. Its weight is chosen from
 * the two weight constants.
 */
@Composable
private fun BadgeLayout(badge: String, selected: Boolean) {
    val fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight
    Text(
        text = badge,
        modifier = Modifier.layoutId("badge"),
        fontWeight = fontWeight,
        style = MaterialTheme.typography.body1
    )
}

// Lets the content overflow the given constraints and shifts it by the offset.
private fun Modifier.withoutSizeConstraints(offset: IntOffset = DefaultBadgeOffset): Modifier {
    // Drops the maximum width and height limits while keeping the minimums, so the child measures
    // at its natural size.
    return this.layout { measurable, constraints ->
        val noMinConstraints = constraints.copy(maxWidth = Int.MAX_VALUE, maxHeight = Int.MAX_VALUE)
        val placeable = measurable.measure(noMinConstraints)

        // Reports only the incoming maximum width, so under `requiredSize(0)` the badge takes no
        // width in the Row, and the text is drawn shifted by the offset.
        layout(constraints.maxWidth, placeable.height) {
            placeable.place(offset.x, offset.y)
        }
    }
}

/**
 * Draws one tab: a centred `Column` whose label colour animates between a muted colour and the
 * content colour. When `badge` is set, it also draws the badge text in `indicatorColor`. Disabled
 * tabs ignore clicks, hover and focus changes, and are drawn at half alpha.
 */
@Composable
private fun TabSwitchTab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = defaultTabHeight,
    indicatorColor: Color,
    enabled: Boolean = true,
    badge: String? = null,
    content: @Composable (TextStyle) -> Unit
) {
    val fontWeight = if (selected) SelectedTabFontWeight else DefaultTabFontWeight
    val hovered = remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf(false) }

    // The hand cursor appears only on tabs that can be switched to, meaning enabled and not
    // already selected.
    val tabModifier = modifier.height(height)
        .cursor(PointerIcon.Hand, enabled = !selected && enabled)
        .onFocusChanged { if (enabled) focused.value = it.isFocused }
    val tabInteractionSource = remember { MutableInteractionSource() }
    // `indication` is null, so pressing shows no ripple; the colour change is the only feedback.
    // `Role.Button` is exposed to accessibility.
    val selectableModifier = tabModifier.selectable(
        selected = selected,
        interactionSource = tabInteractionSource,
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick
    )

    // Hover updates are ignored while disabled, so a disabled tab never switches to the
    // highlighted colour.
    val tabSwitchModifier = selectableModifier.hoverable(onEnter = { if (enabled) hovered.value = true },
        onExit = { if (enabled) hovered.value = false })
        .fillMaxWidth()

    Column(
        modifier = tabSwitchModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        val defaultAlpha = if (enabled) 1f else 0.5f
        val defaultColor = CrystalPalette.General.secondaryText.current.let { if (enabled) it else it.copy(it.alpha * 0.5f) }
        val selectedColor = LocalContentColor.current.run { copy(alpha = alpha * defaultAlpha) }
        // The muted colour is used only when the tab is not selected, hovered or focused. Example:
        // for a disabled tab whose secondary text alpha is 1, the muted alpha becomes 0.5, and the
        // content colour alpha is also multiplied by 0.5.
        val tabColor by animateColorAsState(if (!selected && !hovered.value && !focused.value) defaultColor else selectedColor, fastTween())

        Row {
            content(MaterialTheme.typography.body1.copy(color = tabColor, fontWeight = fontWeight))
            if (badge != null) {
                // The zero-size box keeps the badge from widening the label row. The badge's width
                // is instead reserved by the "badge" sibling in the row layout.
                Box(Modifier.requiredSize(0.getUnit()).withoutSizeConstraints()) {
                    Text(
                        text = badge,
                        style = MaterialTheme.typography.body2,
                        color = if (enabled) indicatorColor else indicatorColor.run { copy(alpha * 0.5f) },
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Lays the tabs side by side with edge padding and delimiters, letting them scroll horizontally
 * when they overflow. It fades start and end blinkers in whenever more content lies beyond either
 * edge. After each placement, it passes the tab positions, selected index and visible width to
 * `TabSwitchScrollableTabData`.
 */
@Composable
private fun TabSwitchScrollableTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    edgePadding: Dp = DefaultScrollableTabRowPadding,
    tabDelimiter: Dp = DefaultScrollableTabRowPadding,
    indicator: @Composable (List<TabSwitchTabPosition>) -> Unit = @Composable { tabPositions ->
        TabRowDefaults.Indicator(
            Modifier.tabSwitchTabIndicatorOffset(tabPositions[selectedTabIndex]),
            color = MaterialTheme.colors.secondary.copy(alpha = LocalContentAlpha.current)
        )
    },
    tabs: @Composable () -> Unit
) {
    // Both widths start at `Int.MIN_VALUE`, so `displayBlinkers` stays false until both have been
    // measured.
    var tabRowWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    var tabRowContentWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    val displayBlinkers by remember { derivedStateOf { tabRowContentWidth > tabRowWidth } }
    Box {
        Surface(
            modifier = modifier.selectableGroup().onGloballyPositioned {
                tabRowWidth = it.size.width
            },
            color = Color.Transparent
        ) {
            val scrollState = rememberScrollState()
            val coroutineScope = rememberCoroutineScope()
            val scrollableTabRowState = remember(scrollState, coroutineScope) {
                TabSwitchScrollableTabData(
                    scrollState = scrollState,
                    coroutineScope = coroutineScope
                )
            }
            val displayStartBlinker by remember { derivedStateOf { displayBlinkers && scrollState.value > 0 } }
            // Example: visible width 300, content 500. At scroll 150 both blinkers show, since 150
            // > 0 and 450 < 500. At scroll 200 the end blinker hides, since 500 is not less than
            // 500.
            val displayEndBlinker by remember { derivedStateOf { displayBlinkers && tabRowWidth + scrollState.value < tabRowContentWidth } }
            Box {
                val scrollableModifier = Modifier.fillMaxWidth()
                    .wrapContentSize(Alignment.CenterStart)
                    .horizontalScroll(scrollState).clipToBounds()

                // `onGloballyPositioned` follows `horizontalScroll`, so it records the full width
                // of the tab layout rather than the visible width.
                SubcomposeLayout(scrollableModifier.onGloballyPositioned { tabRowContentWidth = it.size.width }) { constraints ->
                    val padding = edgePadding.roundToPx()
                    val delimiter = tabDelimiter.roundToPx()
                    val badgeDelimiter = DefaultBadgeOffset.x

                    // A zero minimum width lets each tab take its own natural width instead of
                    // being stretched.
                    val tabConstraints = constraints.copy(minWidth = 0)
                    val badgePlaceables = mutableMapOf<Int, Placeable>()

                    // A badge directly follows its tab, so its tab index is its position minus one and minus the badges before it
                    val tabPlaceables = subcompose("Tabs", tabs).mapIndexed { index, measurable ->
                        if (measurable.layoutId == "badge") {
                            // Example: slots [T0, badge, T1, T2, badge] map the first badge to
                            // 1-1-0 = tab 0 and the second to 4-1-1 = tab 2.
                            badgePlaceables[index - 1 - badgePlaceables.size] = measurable.measure(tabConstraints)
                            null
                        } else
                            measurable.measure(tabConstraints)
                    }.filterNotNull()
                    // Example: padding 12, delimiter 12, tabs 60, 80 and 70 px, and a 10 px badge
                    // on tab 0. The width is 24 + 24 + 210 + 10 + 8 = 276.
                    var layoutWidth = padding * 2 + delimiter * (tabPlaceables.size - 1).coerceAtLeast(0)
                    var layoutHeight = 0
                    tabPlaceables.forEachIndexed { index, placeable ->
                        layoutWidth += placeable.width
                        if (badgePlaceables.containsKey(index)) {
                            layoutWidth += badgePlaceables.getValue(index).width + badgeDelimiter
                        }
                        // The height comes from the tabs alone; badge slots do not affect it.
                        layoutHeight = max(layoutHeight, placeable.height)
                    }
                    layout(layoutWidth, layoutHeight) {
                        var left = padding
                        val tabPositions = mutableListOf<TabSwitchTabPosition>()

                        tabPlaceables.forEachIndexed { index, placeable ->
                            placeable.placeRelative(left, 0)
                            tabPositions.add(TabSwitchTabPosition(left.toDp(), placeable.width.toDp()))

                            // The delimiter is added only between tabs, matching the `size - 1`
                            // delimiters counted in the width.
                            if (index + 1 < tabPlaceables.size) {
                                left += placeable.width + delimiter
                            }

                            if (badgePlaceables.containsKey(index)) {
                                left += badgePlaceables.getValue(index).width + badgeDelimiter
                            }
                        }

                        // The indicator is subcomposed during placement so it receives this pass's
                        // positions. It is measured to the full layout size and placed at the
                        // origin, covering the row.
                        subcompose("Indicator") {
                            indicator(tabPositions)
                        }.forEach {
                            it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                        }

                        // Runs on every placement pass. It receives the pixel edge padding and the
                        // `tabRowWidth` recorded so far, which is `Int.MIN_VALUE` before the first
                        // measurement.
                        scrollableTabRowState.onLaidOut(
                            density = this@SubcomposeLayout,
                            edgeOffset = padding,
                            tabPositions = tabPositions,
                            selectedTab = selectedTabIndex,
                            width = tabRowWidth
                        )
                    }
                }

                FastFadeInOut(
                    visible = displayStartBlinker,
                    modifier = Modifier.align(Alignment.CenterStart)
                ) {
                    StartBlinker()
                }

                FastFadeInOut(
                    visible = displayEndBlinker,
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) {
                    EndBlinker()
                }
            }
        }
    }
}

/**
 * Positions content at the bottom edge, offset horizontally to the tab's left edge and sized to
 * its width. Both values animate with `fastTween`, so the indicator slides when the selection or
 * layout changes.
 */
private fun Modifier.tabSwitchTabIndicatorOffset(currentTabPosition: TabSwitchTabPosition): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabSwitchTabIndicatorOffset"
        value = currentTabPosition
    }
) {
    val indicatorOffset by animateDpAsState(currentTabPosition.left, animationSpec = fastTween())
    val indicatorWidth by animateDpAsState(currentTabPosition.width, animationSpec = fastTween())
    // Filling the width and then wrapping at `BottomStart` anchors the content to the bottom-left
    // corner, so the x offset is measured from the row's start.
    this.fillMaxWidth().wrapContentSize(Alignment.BottomStart)
        .offset(x = indicatorOffset)
        .width(indicatorWidth)
}
