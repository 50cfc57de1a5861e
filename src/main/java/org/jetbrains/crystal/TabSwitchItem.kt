package org.jetbrains.crystal

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

val defaultTabSwitchContentPadding: PaddingValues = PaddingValues(1.unit)

/**
 * One tab of a tab switch: the tab drawn by [tabContent] and the page drawn by [content].
 */
interface TabSwitchItem {
    val modifier: Modifier
    val badge: String?
    val tooltip: (@Composable () -> Unit)?
    val scrollable: Boolean
    val enabled: Boolean
    val contentPadding: PaddingValues
    val content: @Composable () -> Unit
    val tabContent: @Composable (TextStyle) -> Unit
}

/**
 * Where a tab stands in its row.
 */
data class TabSwitchTabPosition(val left: Dp, val width: Dp) {
    val right: Dp get() = left + width
}

/**
 * Scrolls a row of tabs so that the selected tab comes into view when the selection changes.
 */
class TabSwitchScrollableTabData(
    private val scrollState: ScrollState,
    private val coroutineScope: CoroutineScope,
) {
    private var selectedTab: Int? = null

    fun onLaidOut(density: Density, edgeOffset: Int, tabPositions: List<TabSwitchTabPosition>, selectedTab: Int, width: Int) {
        if (this.selectedTab == selectedTab) return
        this.selectedTab = selectedTab
        val tab = tabPositions.getOrNull(selectedTab) ?: return
        val target = with(density) {
            val left = tab.left.roundToPx()
            val right = tab.right.roundToPx() + 2 * edgeOffset
            when {
                left < scrollState.value -> left
                right > scrollState.value + width -> right - width
                else -> scrollState.value
            }
        }.coerceIn(0, scrollState.maxValue)
        if (target != scrollState.value) {
            coroutineScope.launch { scrollState.animateScrollTo(target, tween()) }
        }
    }
}

/**
 * A tab whose tab is drawn by [title] (in the tab's text style), with [hotkey] as its tooltip.
 * [closeable] tells whether the user may close the tab.
 */
data class TabSwitchItemImpl(
    val title: @Composable (TextStyle) -> Unit,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    val hotkey: (@Composable () -> Unit)? = null,
    val closeable: Boolean = false,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit,
) : TabSwitchItem {
    override val tooltip: (@Composable () -> Unit)? get() = hotkey
    override val tabContent: @Composable (TextStyle) -> Unit get() = title
}
