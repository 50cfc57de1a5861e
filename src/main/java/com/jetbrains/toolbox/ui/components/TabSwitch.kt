package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewBody
import com.jetbrains.toolbox.ui.components.layout.views.IslandViewFooter
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.VSpacer

/**
 * A basic composable TabSwitch. It provides an Island tab row. The content is provided by the [TabSwitchItem] list provided.
 * Footer can be optionally provided and is shown while [footerVisible] is true.
 */
@Composable
fun TabSwitch(
    items: List<TabSwitchItem>,
    footerVisible: Boolean = true,
    footer: (@Composable () -> Unit)? = null,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator?) -> Unit,
    modifier: Modifier = Modifier,
    islandModifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier
) {
    TabSwitchLayout(modifier, {
        // PaddingValues takes start, top, end, bottom, so the tab row gets 2.5 units on each side,
        // 0.25 above and 0.75 below. BasicTabSwitch repeats these values, so change both together.
        Island(islandModifier, PaddingValues(getUnit(2.5), getUnit(0.25), getUnit(2.5), getUnit(0.75))) {
            // Row and content read the same selectedTabIndex and no selection is stored here, so a
            // new tab shows only after the caller handles onSwitch and passes the new index.
            TabSwitchTabRow(
                items,
                selectedTabIndex,
                onSwitch,
                Modifier.fillMaxWidth(),
                edgePadding = getUnit(0),
                tabHeight = getUnit(3.25)
            )
        }
    }) {
        // Keeps a one-unit gap between the tab row island and the content.
        VSpacer(getUnit(1))
        IslandViewBody(contentModifier, { TabSwitchTabContent(items, selectedTabIndex) }) {
            IslandViewFooter(visible = footerVisible, content = footer)
        }
    }
}

/**
 * A basic composable BasicTabSwitch. It provides a TabRow. The content is provided by the [TabSwitchItem] list provided
 * and is clipped to the island shape.
 */
@Composable
fun BasicTabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator?) -> Unit,
    modifier: Modifier = Modifier,
    tabRowModifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
) {
    TabSwitchLayout(modifier, {
        Island(tabRowModifier, PaddingValues(getUnit(2.5), getUnit(0.25), getUnit(2.5), getUnit(0.75))) {
            TabSwitchTabRow(
                items,
                selectedTabIndex,
                onSwitch,
                Modifier.fillMaxWidth(),
                edgePadding = getUnit(0),
                tabHeight = getUnit(3.25)
            )
        }
    }) {
        VSpacer(getUnit(1))
        // Clipping keeps the content inside islandShape.
        Box(contentModifier.clip(islandShape)) {
            TabSwitchTabContent(items, selectedTabIndex)
        }
    }
}
