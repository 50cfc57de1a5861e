/*
 * Keeps the selected tab of a horizontally scrolling strip centered by animating the given
 * ScrollState after each layout pass. onLaidOut remembers the last selected index and row width,
 * ignores calls where both are unchanged, computes a clamped centering offset, then replaces any
 * running scroll animation.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween

internal class TabStripScrollableTabData(
    private val scrollState: ScrollState,
    private val coroutineScope: CoroutineScope
) {
    private var selectedTab: Int? = null
    private var tabRowWidth: Int? = null
    private var job: Job? = null

    fun onLaidOut(density: Density, tabPositions: List<TabStripTabPosition>, selectedTab: Int, tabRowWidth: Int) {
        if (this.selectedTab == selectedTab && this.tabRowWidth == tabRowWidth) {
            return
        }
        this.selectedTab = selectedTab
        this.tabRowWidth = tabRowWidth
        // An out-of-range index still updates the remembered state but skips scrolling.
        val targetTab = tabPositions.getOrNull(selectedTab) ?: return
        val targetScrollOffset = calculateTabOffset(targetTab, density, tabPositions)

        // Cancel first so an older animation cannot keep moving scrollState.
        job?.cancel()
        job = coroutineScope.launch {
            scrollState.animateScrollTo(targetScrollOffset, animationSpec = fastTween())
        }
    }

    // Scroll offset that centers the tab in the visible area, clamped to the scrollable range.
    private fun calculateTabOffset(tab: TabStripTabPosition, density: Density, tabPositions: List<TabStripTabPosition>): Int =
        with(density) {
            val tabRowWidthPx = tabPositions.last().right.roundToPx()
            // Viewport width: total content width minus the maximum scroll.
            val scrollerWidth = tabRowWidthPx - scrollState.maxValue
            val tabOffset = tab.left.roundToPx()
            val scrollerCenter = scrollerWidth / 2
            val tabWidth = tab.width.roundToPx()
            // E.g. viewport 300, tab at 500 wide 100: 500 - (150 - 50) = 400, then clamped to
            // 0..maxValue.
            val centeredTabOffset = tabOffset - (scrollerCenter - tabWidth / 2)
            val availableSpace = (tabRowWidthPx - scrollerWidth).coerceAtLeast(0)
            centeredTabOffset.coerceIn(0, availableSpace)
        }
}
