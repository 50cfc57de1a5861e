/*
 * Draws a horizontally scrollable row of selectable tabs, with an animated indicator under the
 * selected one and a separator baseline along the bottom. TabStrip checks the selection, builds
 * one focus requester per tab and registers next/previous shortcuts that call onSelect and move
 * focus. TabStripScrollableRow places the tabs with SubcomposeLayout, then composes the indicator
 * from the measured tab positions. It also tracks viewport and content widths to decide which
 * fading edges to show. Each Tab reports whether it was picked by mouse click or by Enter/Space.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.composed

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Separator

import kotlin.math.max

import org.jetbrains.crystal.ChangeTab
import org.jetbrains.crystal.ChangeTabBack
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.horizontalFadingEdge
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.theme.CrystalPalette

/** Creates a horizontal scrollable tab strip with a sliding indicator under the active tab. */
@Composable
public fun TabStrip(
    tabs: List<TabModel>,
    selectedId: String,
    modifier: Modifier = Modifier,
    onSelect: (String, EventGenerator) -> Unit,
) {
  // An empty list draws nothing and registers no shortcuts, so the modulo arithmetic below never
  // divides by zero.
  if (tabs.isEmpty()) return
  // Throws IllegalArgumentException when no tab has selectedId, so the index below is found for
  // every tab list that passes.
  require(tabs.containsTabId(selectedId)) { "selectedId must be in tabs" }
  // With duplicate ids the first matching tab counts as selected.
  val selectedIndex = tabs.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
  val indicatorColor =
      if (MaterialTheme.colors.isLight) CrystalPalette.Blues.primaryAccent.light
      else LocalContentColor.current
  // Keyed on the tab count only, so reordering tabs keeps the same requesters by index while
  // adding or removing tabs builds a new list.
  val focusRequesters = remember(tabs.size) { List(tabs.size) { FocusRequester() } }
  // The shortcut lambdas read these holders rather than the parameters, so they see the latest
  // tabs, index and requesters from later recompositions.
  val currentTabs by rememberUpdatedState(tabs)
  val currentSelectedIndex by rememberUpdatedState(selectedIndex)
  val currentFocusRequesters by rememberUpdatedState(focusRequesters)
  DisposableShortcutSubscription(selectedId) {
    addShortcut(ChangeTab, true) {
      // Wraps forward: with 3 tabs and index 2, (2 + 1) % 3 = 0 selects the first tab.
      val nextIndex = (currentSelectedIndex + 1) % currentTabs.size
      onSelect(currentTabs[nextIndex].id, EventGenerator.Keyboard)
      // Focus moves only after onSelect, to the requester at the same index as the newly selected
      // tab.
      currentFocusRequesters[nextIndex].requestFocus()
    }
    addShortcut(ChangeTabBack, true) {
      // Adding the size keeps the value non-negative before the modulo: index 0 of 3 gives (0 - 1
      // + 3) % 3 = 2, the last tab.
      val previousIndex = (currentSelectedIndex - 1 + currentTabs.size) % currentTabs.size
      onSelect(currentTabs[previousIndex].id, EventGenerator.Keyboard)
      currentFocusRequesters[previousIndex].requestFocus()
    }
  }
  Box(modifier, contentAlignment = Alignment.TopStart) {
    // The indicator receives the positions measured in the layout pass; getOrNull draws no
    // indicator if the selected index has no position.
    TabStripScrollableRow(
        selectedTabIndex = selectedIndex,
        indicator = { tabPositions ->
          tabPositions.getOrNull(selectedIndex)?.let { currentTabPosition ->
            Box(
                Modifier
                    .tabStripIndicatorOffset(currentTabPosition)
                    .height(TabStripIndicatorThickness)
                    .background(indicatorColor, RoundedCornerShape(50)),
            )
          }
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
      // key(tab.id) ties each Tab's remembered interaction and color animation to its id rather
      // than its slot, so reordering doesn't move hover or focus state between tabs.
      tabs.forEachIndexed { index, tab ->
        key(tab.id) {
          Tab(
              title = tab.title,
              selected = index == selectedIndex,
              modifier = Modifier.focusRequester(focusRequesters[index]),
              onSelect = { eventGenerator -> onSelect(tab.id, eventGenerator) },
          )
        }
      }
    }
    // Aligned to the bottom of the Box, which the tabs keep clear through their bottom padding of
    // ContentControlsBaselineGap.
    ContentControlsBaseline(modifier = Modifier.align(Alignment.BottomCenter))
  }
}

/** Draws a full-width rounded separator used as the content controls baseline. */
@Composable
public fun ContentControlsBaseline(modifier: Modifier = Modifier) {
  // Zero padding lets the separator span the full width, clipped to a pill shape.
  Separator(modifier.fillMaxWidth().clip(RoundedCornerShape(50)), PaddingValues(0.dp))
}

/**
 * Renders one tab title that reports a selection as Mouse when clicked and as Keyboard on Enter or
 * Space. Its text color animates with hover, focus and selection.
 */
@Composable
private fun Tab(
    title: LocalizableString,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (EventGenerator) -> Unit,
) {
  val localeFormat = LocalI18n.current
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isFocused by interactionSource.collectIsFocusedAsState()
  // The hand cursor is shown only on tabs that are not already selected.
  val tabModifier = modifier.cursor(PointerIcon.Hand, !selected)
  val keyboardModifier =
      tabModifier.onPreviewKeyEvent { keyEvent ->
        if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (keyEvent.key) {
          Key.Enter,
          Key.Spacebar -> {
            onSelect(EventGenerator.Keyboard)
            // Returning true consumes Enter and Space; other keys return false and pass on.
            true
          }
          else -> false
        }
      }
  // The selectable shares interactionSource with the hover and focus collectors above; indication
  // null draws no press effect, and Role.Tab exposes the tab to accessibility services.
  Column(
      modifier =
          keyboardModifier
              .selectable(
                  selected = selected,
                  interactionSource = interactionSource,
                  indication = null,
                  role = Role.Tab,
                  onClick = { onSelect(EventGenerator.Mouse) },
              )
              .padding(bottom = ContentControlsBaselineGap),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
  ) {
    // Selected, hovered or focused tabs use the current content color; all others use the
    // secondary text color.
    val textColor =
        if (selected || isHovered || isFocused) LocalContentColor.current
        else CrystalPalette.General.secondaryText.current
    val animatedTextColor = animateColorAsState(textColor, fastTween())
    Text(
        text = title.localize(localeFormat),
        style =
            MaterialTheme.typography.body1.copy(
                color = animatedTextColor.value,
                fontWeight = FontWeight.Medium,
            ),
    )
  }
}

/**
 * Lays out the tabs left to right with a fixed gap, overlays the indicator at the full row size
 * and shows a fading edge on each side where content is scrolled out of view.
 */
@Composable
private fun TabStripScrollableRow(
    selectedTabIndex: Int,
    indicator: @Composable (List<TabStripTabPosition>) -> Unit,
    modifier: Modifier = Modifier,
    tabs: @Composable () -> Unit,
) {
  // Layout info
  var viewportWidth by remember { mutableStateOf(Int.MIN_VALUE) }
  // Both widths start at Int.MIN_VALUE, and equal sentinels compare as not greater, so no overflow
  // is reported before any width is known.
  var contentWidth by remember { mutableStateOf(Int.MIN_VALUE) }
  val hasOverflow by remember { derivedStateOf { contentWidth > viewportWidth } }

  val scrollState = rememberScrollState()
  val coroutineScope = rememberCoroutineScope()
  // Built again only when the scroll state or coroutine scope changes; it is given the layout
  // results after every placement.
  val scrollableTabData =
      remember(scrollState, coroutineScope) { TabStripScrollableTabData(scrollState, coroutineScope) }
  // A leading fade appears only once the row is scrolled past its start.
  val showBeforeFadingEdge by remember { derivedStateOf { hasOverflow && scrollState.value > 0 } }
  val showAfterFadingEdge by remember {
    // Example: viewport 300, scroll 50, content 400 gives 350 < 400, so the trailing fade shows
    // until the scroll reaches 100.
    derivedStateOf { hasOverflow && viewportWidth + scrollState.value < contentWidth }
  }

  // A zero width removes the fade on a side that has nothing hidden.
  val beforeWidth = if (showBeforeFadingEdge) TabStripFadeWidth else 0.dp
  val afterWidth = if (showAfterFadingEdge) TabStripFadeWidth else 0.dp

  // The viewport width is measured on this clipped outer Box, while the content width is measured
  // on the scrolling layout inside it.
  Box(
      modifier
          .selectableGroup()
          .clipToBounds()
          .horizontalFadingEdge(beforeWidth, afterWidth, hasOverflow)
          .onGloballyPositioned { viewportWidth = it.size.width },
  ) {
    // SubcomposeLayout lets the indicator be composed after the tabs are measured, so it can use
    // their positions within the same pass. Tabs are measured with minWidth 0 so each takes its
    // natural width. The row width is the sum of the tab widths plus a gap between each pair:
    // three 100px tabs with a 10px gap give 320px. The height is the tallest tab.
    SubcomposeLayout(
        Modifier
            .fillMaxWidth()
            .wrapContentSize(Alignment.CenterStart)
            .horizontalScroll(scrollState)
            .onGloballyPositioned { contentWidth = it.size.width },
        measurePolicy = {
          val tabGapPx = TabStripGap.roundToPx()
          // measure tabs and save their positions
          val tabConstraints = it.copy(minWidth = 0)
          val tabPlaceables = subcompose("Tabs", tabs).map { measurable -> measurable.measure(tabConstraints) }
          val layoutWidth = tabPlaceables.fold((tabPlaceables.size - 1).coerceAtLeast(0) * tabGapPx) { sum, tabPlaceable -> sum + tabPlaceable.width }
          val layoutHeight = tabPlaceables.fold(0) { maxHeight, tabPlaceable -> max(maxHeight, tabPlaceable.height) }
          layout(layoutWidth, layoutHeight) {
            // Positions are stored in dp, which the indicator offset modifier animates.
            val tabPositions = mutableListOf<TabStripTabPosition>()
            var left = 0
            tabPlaceables.forEachIndexed { tabIndex, tabPlaceable ->
              tabPlaceable.placeRelative(left, 0)
              tabPositions += TabStripTabPosition(left = left.toDp(), width = tabPlaceable.width.toDp())
              // The gap is added only between tabs, matching the (size - 1) gaps counted in
              // layoutWidth.
              if (tabIndex + 1 < tabPlaceables.size) {
                left += tabPlaceable.width + tabGapPx
              }
            }
            // The indicator is measured at exactly the row size and placed at the origin; its own
            // offset modifier moves it under the selected tab.
            subcompose("Indicator") { indicator(tabPositions) }
                .forEach { indicatorMeasurable ->
                  indicatorMeasurable.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                }
            // Called inside the placement block, so it receives the positions from this layout
            // pass and the viewport width last reported by the outer Box.
            scrollableTabData.onLaidOut(
                this@SubcomposeLayout,
                tabPositions,
                selectedTabIndex,
                viewportWidth,
            )
          }
        })
  }
}

/**
 * Animates the indicator's left edge and width toward the target tab, so a change of selection
 * slides and resizes it instead of jumping. The indicator first fills the row width, then is
 * aligned to the bottom start before the offset is applied.
 */
private fun Modifier.tabStripIndicatorOffset(currentTabPosition: TabStripTabPosition): Modifier =
  composed(
      inspectorInfo = debugInspectorInfo {
        name = "tabStripIndicatorOffset"
        value = currentTabPosition
      },
  ) {
    val offsetAnim by animateDpAsState(currentTabPosition.left, animationSpec = fastTween())
    val widthAnim by animateDpAsState(currentTabPosition.width, animationSpec = fastTween())
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = offsetAnim)
        .width(widthAnim)
  }

private val TabStripIndicatorThickness = 3.dp
/**
 * The same fade width is used for both edges and applies only while that edge is shown.
 */
private val TabStripFadeWidth = 4.unit
private val TabStripGap = 3.25.unit

/** Gap between the tab content and the content controls baseline. */
public val ContentControlsBaselineGap: Dp = 1.25.unit

/**
 * Returns false for an empty list, though TabStrip returns before calling this when there are no
 * tabs.
 */
private fun List<TabModel>.containsTabId(
    tabId: String,
): Boolean = any { it.id == tabId }
