/*
 * Pairs a tab row wrapped in an Island with the selected tab's content, both placed by
 * TabSwitchLayout. The caller owns the selected index and learns of tab changes through onSwitch,
 * so this function keeps no state of its own. The same items and selectedTabIndex go to both the
 * row and the content, which keeps them in step. Separate modifiers style the whole layout, the
 * island and the content box.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabRow
import com.jetbrains.app.desktop.compose.getUnit

@Composable
fun GatewayTabSwitch(items : List<TabSwitchItem>,
               selectedTabIndex: Int,
               onSwitch : (Int, EventGenerator) -> Unit,
               modifier: Modifier = Modifier,
               islandModifier: Modifier = Modifier,
               contentModifier: Modifier = Modifier
) {
  TabSwitchLayout(
    modifier = modifier,
    tabRow = {
      Island(
        modifier = islandModifier, paddingValues = PaddingValues(start = getUnit(2.5),
                                                                  top = getUnit(0.25),
                                                                  end = getUnit(2.5),
                                                                  bottom = getUnit(0.75))
      ) {
        // Light themes tint the tabs with the primary color, while dark themes reuse the
        // surrounding content color.
        val color = if (MaterialTheme.colors.isLight) MaterialTheme.colors.primary else LocalContentColor.current
        // With edgePadding at zero, the row's horizontal inset comes only from the island's
        // 2.5-unit start and end padding.
        TabSwitchTabRow(items,
                        selectedTabIndex,
                        onSwitch,
                        Modifier.fillMaxWidth(),
                        color,
                        edgePadding = getUnit(0),
                        tabHeight = getUnit(3.25))
      }
    },
    tabContent = {
      Box(contentModifier) {
        // contentModifier is applied through this Box, so styling the content does not affect the
        // tab row.
        TabSwitchTabContent(items, selectedTabIndex)
      }
    }
  )
}
