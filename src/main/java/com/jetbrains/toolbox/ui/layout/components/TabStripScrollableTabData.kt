/*
 * Keeps a horizontally scrollable tab strip scrolled so the selected tab sits centred in view. The
 * layout code calls onLaidOut with the measured tab positions, the selected index and the row
 * width. It does nothing unless the selection or width differs from the last call. Otherwise it
 * computes a clamped centring offset and animates the shared ScrollState in the supplied coroutine
 * scope.
 */
package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween

internal class TabStripScrollableTabData internal constructor(
  private val scrollState: ScrollState,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * Last selection and width seen; both start null so the first layout always scrolls.
   */
  private var selectedTab: Int? = null

  private var tabRowWidth: Int? = null

  private var job: Job? = null

  fun onLaidOut(
    density: Density,
    tabPositions: List<TabStripTabPosition>,
    selectedTab: Int,
    tabRowWidth: Int,
  ) {
    if (this.selectedTab == selectedTab && this.tabRowWidth == tabRowWidth) return
    this.selectedTab = selectedTab
    this.tabRowWidth = tabRowWidth
    val selectedTabPosition = tabPositions.getOrNull(selectedTab)
    if (selectedTabPosition != null) {
      val scrollDestination = with(selectedTabPosition) {
        calculateTabOffset(density, tabPositions)
      }
      // Cancel any running animation so an older scroll does not compete with the new target.
      job?.cancel()
      job = coroutineScope.launch {
        scrollState.animateScrollTo(scrollDestination, animationSpec = fastTween())
      }
    }
  }

  // Scroll offset that centers this tab in the visible area, clamped to the scrollable range.
  private fun TabStripTabPosition.calculateTabOffset(
    density: Density,
    tabPositions: List<TabStripTabPosition>,
  ): Int = with(density) {
    // The list is non-empty here, because getOrNull already found the selected tab.
    val totalTabRowWidth = tabPositions.last().right.roundToPx()
    // maxValue is the width hidden beyond the viewport, so subtracting it leaves the visible
    // width.
    val visibleWidth = totalTabRowWidth - scrollState.maxValue
    val tabOffset = left.roundToPx()
    val scrollerCenter = visibleWidth / 2
    val tabWidth = width.roundToPx()
    // For example, with a 300 px viewport and a tab at 400 px that is 100 px wide, the offset is
    // 400 - (150 - 50) = 300.
    val centeredTabOffset = tabOffset - (scrollerCenter - tabWidth / 2)
    val availableSpace = (totalTabRowWidth - visibleWidth).coerceAtLeast(0)
    centeredTabOffset.coerceIn(0, availableSpace)
  }
}
