package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n

import kotlin.math.max

import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.horizontalFadingEdge
import org.jetbrains.crystal.theme.CrystalPalette

@Composable fun TabStrip(
    tabs: List<TabModel>,
    selectedId: String,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit,
) {
    // An empty list returns before the require, so it draws nothing for any selectedId instead of
    // throwing.
    if (tabs.isEmpty()) {
        return
    }

    // This throws IllegalArgumentException when selectedId matches no tab.
    require(tabs.containsTabId(selectedId)) {
        "selectedId must be in tabs"
    }

    // The require above guarantees a match, so this index is never below 0 here.
    val selectedIndex = tabs.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    val indicatorColor = if (MaterialTheme.colors.isLight) CrystalPalette.Blues.primaryAccent.light else LocalContentColor.current

    Box(
        modifier = modifier,
    ) {
        TabStripScrollableRow(
            selectedTabIndex = selectedIndex,
            modifier = Modifier.fillMaxWidth(),
            indicator = { tabPositions ->
                Box(
                    Modifier
                        .tabStripIndicatorOffset(tabPositions[selectedIndex])
                        .height(IndicatorThickness)
                        .background(indicatorColor, RoundedCornerShape(50)),
                )
            },
        ) {
            tabs.forEachIndexed { index, tab ->
                key(tab.id) {
                    Tab(
                        title = tab.title,
                        selected = index == selectedIndex,
                        onClick = { onSelect(tab.id) },
                    )
                }
            }
        }
        // The baseline is drawn after the tab row, so where they overlap it paints above the
        // indicator.
        ContentControlsBaseline(Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
fun ContentControlsBaseline(modifier: Modifier = Modifier) {
    Separator(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50)),
        padding = PaddingValues(0.dp),
    )
}

val ContentControlsBaselineGap = 1.25.unit
private val TabGap = 3.25.unit
private val FadeWidth = 4.unit
private val IndicatorThickness = 3.dp

@Composable private fun Tab(
    title: LocalizableString,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    Column(
        modifier = modifier
            .cursor(PointerIcon.Hand, !selected)
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(bottom = ContentControlsBaselineGap),
    ) {
        // Text uses the secondary color unless the tab is selected, hovered or focused.
        val color by animateColorAsState(
            if (selected || hovered || focused) {
                LocalContentColor.current
            } else {
                CrystalPalette.General.secondaryText.current
            },
            animationSpec = fastTween(),
        )

        Text(
            title.localize(i18n),
            style = MaterialTheme.typography.body1.copy(
                color = color,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

@Composable
private fun TabStripScrollableRow(
    selectedTabIndex: Int,
    indicator: @Composable (List<TabStripTabPosition>) -> Unit,
    modifier: Modifier = Modifier,
    tabs: @Composable () -> Unit,
) {
    // Both widths start at Int.MIN_VALUE, so "content > viewport" stays false until both have been
    // positioned, and no fade or overflow shows on the first frame.
    var viewportWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    var contentWidth by remember { mutableStateOf(Int.MIN_VALUE) }
    val hasOverflow by remember {
        derivedStateOf { contentWidth > viewportWidth }
    }
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val scrollableTabData = remember(scrollState, coroutineScope) { TabStripScrollableTabData(scrollState, coroutineScope) }
    val fadeStart by remember {
        // The leading fade shows only once the row has scrolled away from its start.
        derivedStateOf { hasOverflow && scrollState.value > 0 }
    }

    val fadeEnd by remember {
        derivedStateOf {
            // This is true while content is hidden on the right. For example, viewport 300,
            // content 500 and scroll 150 give 450 < 500.
            hasOverflow && viewportWidth + scrollState.value < contentWidth
        }
    }

    Box(
        modifier = modifier
            .selectableGroup()
            .clipToBounds()
            .horizontalFadingEdge(if (fadeStart) FadeWidth else 0.dp, if (fadeEnd) FadeWidth else 0.dp, hasOverflow)
            .onGloballyPositioned { viewportWidth = it.size.width },
    ) {
        SubcomposeLayout(
            Modifier
                .fillMaxWidth()
                .wrapContentSize(Alignment.CenterStart)
                .horizontalScroll(scrollState)
                .onGloballyPositioned { contentWidth = it.size.width },
        ) { constraints ->
            val tabGap = TabGap.roundToPx()
            // A minWidth of 0 lets each tab take its own width instead of a minimum forced by the
            // parent.
            val tabConstraints = constraints.copy(minWidth = 0)

            val tabPlaceables = subcompose("Tabs", tabs)
                .map { it.measure(tabConstraints) }

            // Gaps go only between tabs. For example, three 40px tabs with a 13px gap give 3*40 +
            // 2*13 = 146. For zero tabs the gap count is coerced to 0 rather than -1.
            var layoutWidth = (tabPlaceables.size - 1).coerceAtLeast(0) * tabGap
            var layoutHeight = 0
            tabPlaceables.forEach {
                layoutWidth += it.width
                layoutHeight = max(layoutHeight, it.height)
            }

            layout(layoutWidth, layoutHeight) {
                // Tab Layout
                var left = 0
                val tabPositions = mutableListOf<TabStripTabPosition>()
                tabPlaceables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(left, 0)
                    tabPositions += TabStripTabPosition(left = left.toDp(), width = placeable.width.toDp())
                    // The gap is skipped after the last tab, so positions match the width computed
                    // above.
                    if (index + 1 < tabPlaceables.size) {
                        left += placeable.width + tabGap
                    }
                }
                // Indicator Layout
                subcompose("Indicator") { indicator(tabPositions) }.forEach {
                    // The indicator gets the whole row's size, so its offset and width modifiers
                    // work in row coordinates.
                    it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                }
                scrollableTabData.onLaidOut(
                    density = this@SubcomposeLayout,
                    tabPositions = tabPositions,
                    selectedTab = selectedTabIndex,
                    tabRowWidth = viewportWidth,
                )
            }
        }
    }
}

private fun Modifier.tabStripIndicatorOffset(currentTabPosition: TabStripTabPosition) = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabStripIndicatorOffset"
        value = currentTabPosition
    },
) {
    // Offset and width animate separately, so the indicator both slides and resizes between tabs
    // of different widths.
    val indicatorOffset by animateDpAsState(currentTabPosition.left, fastTween())

    val indicatorWidth by animateDpAsState(currentTabPosition.width, fastTween())

    fillMaxWidth().wrapContentSize(Alignment.BottomStart).offset(x = indicatorOffset).width(indicatorWidth)
}

private fun List<TabModel>.containsTabId(tabId: String): Boolean {
    return any { it.id == tabId }
}
