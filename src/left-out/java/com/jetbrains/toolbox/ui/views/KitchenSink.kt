/*
 * Builds a Compose tab switcher with seven fixed tabs first, then one tab per KitchenSinkTabEntity
 * found at composition time, and hands them all to BasicTabSwitch. The current tab index lives in
 * remembered state that survives recomposition. Both the selected-tab lookup and the selection
 * callback receive that same state holder. Component is a small full-width Row wrapper that lays
 * out its children left to right.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl

@Composable
fun ViewScope.KitchenSink(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) {

    // Remembered so the index survives recomposition; it starts at 0, the "Toolbox App" tab.
    val selectedTabIndex = remember { mutableStateOf<Int>(0) }
    // Not remembered, so the entities are queried again on every recomposition.
    val rhizomeTabs: Set<KitchenSinkTabEntity> = KitchenSinkTabEntity.all()
        val tabsList: MutableList<TabSwitchItemTitleImpl> = mutableListOf()
        val staticTabs: List<TabSwitchItemTitleImpl> = listOf(
        TabSwitchItemTitleImpl("Toolbox App", closeable = false, padding = PaddingValues(), contentProvider = {
            kitchenSinkLambda3(viewmodel, trayIconManager) }
        ),
        TabSwitchItemTitleImpl("Gateway", closeable = false, padding = PaddingValues(), contentProvider = {
            kitchenSinkLambda4(viewmodel) }
        ),
        TabSwitchItemTitleImpl("Station", closeable = false, padding = PaddingValues(), contentProvider = {
            kitchenSinkLambda5(viewmodel) }
        ),
        TabSwitchItemTitleImpl("IDE Services", closeable = false, padding = PaddingValues(), contentProvider = {
            kitchenSinkLambda6(viewmodel) }
        ),
        TabSwitchItemTitleImpl("Utils", closeable = false, padding = PaddingValues(), contentProvider = {
            kitchenSinkLambda7() }
        ),
        TabSwitchItemTitleImpl("Icons", closeable = false, padding = PaddingValues(), contentProvider = {
            kitchenSinkLambda8() }
        ),
        TabSwitchItemTitleImpl("Daemon", closeable = false, padding = PaddingValues(), contentProvider = {
            kitchenSinkLambda9() }
        )
        )
        tabsList.addAll(staticTabs)
        // Dynamic tabs come after the static ones, so the first entity's tab is at index 7; their
        // order follows the set's iteration order.
        val dynamicTabs: List<TabSwitchItemTitleImpl> = rhizomeTabs.map(fun(tab: KitchenSinkTabEntity): TabSwitchItemTitleImpl {
    return TabSwitchItemTitleImpl(
        tab.name,
        closeable = false,
        padding = PaddingValues(),
        contentProvider = {
            kitchenSinkLambda10_0(tab) }
    )
}
        )
        tabsList.addAll(dynamicTabs)
        val tabs = tabsList
        val selectedTab = kitchenSinkLambda1(selectedTabIndex)
        BasicTabSwitch(
            tabs = tabs,
            selectedTab = selectedTab,
            onTabSelected = remember { { tab: Int, generator: EventGenerator ->
                    kitchenSinkLambda11_0(selectedTabIndex, tab, generator) } }
        )
    }

@Composable
internal fun Component(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Children are placed from the start edge and aligned to the top; the caller's modifier is
    // applied before fillMaxWidth.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        content()
    }
}
