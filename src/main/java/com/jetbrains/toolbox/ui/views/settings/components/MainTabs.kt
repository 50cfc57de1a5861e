package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchTabRow

/**
 * The widget's tab row with one filter field beside it, and the selected tab's content below. The
 * field shows [filter], the text of the selected tab, and hands each edit to [onFilterChanged].
 */
@Composable
fun MainTabs(
    tabs: List<TabSwitchItem>,
    selectedTab: Tab,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabSelected: (index: Int, generator: FusEnums.UIGenerator) -> Unit,
    onFilterChanged: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(getUnit(1))) {
            // TabSwitchTabRow puts its modifier on a surface inside its own box, so the weight goes on a box around it
            Box(Modifier.weight(1f)) {
                TabSwitchTabRow(tabs, selectedTabIndex, { index, generator -> onTabSelected(index, generator.toFusUIGenerator()) }, Modifier.fillMaxWidth())
            }
            Input(filter, Modifier.width(getUnit(20)), onValueChange = onFilterChanged, placeholder = selectedTab.title)
        }
        // The tabs' lists scroll themselves, so the selected tab's content is not put in a second scrolling column
        Box(Modifier.weight(1f).padding(tabs[selectedTabIndex].contentPadding)) { tabs[selectedTabIndex].content() }
    }
}
