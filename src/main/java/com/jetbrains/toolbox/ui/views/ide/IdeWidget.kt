/*
 * Builds the IDE widget's Compose UI from a WelcomeScreenModel: a header naming the local machine,
 * an update notice and a two-tab switch. IdeWidget collects the model's state flow once, and both
 * the update notice and the Projects tab read it, so each new state recomposes them. The selected
 * tab index is Compose state owned by IdeWidget. IdeWidgetTabSwitch only reads that index and
 * reports clicks back through onSwitch, which writes it. Header and EnvironmentTitle take no
 * inputs and look up the host name themselves.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.DynamicInfoMessage
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewHeadless
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

import java.net.InetAddress
import java.util.concurrent.CancellationException

import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette

/*
 The IDE widget:
 - header: title of the local environment and the `wide window` icon
 - update notice when a tool update is available
 - tab switch with the Projects and Ports tabs
 */
@Composable
fun IdeWidget(model: WelcomeScreenModel) {
    GatewayViewHeadless {
        SpacedColumn(getUnit(1)) {
            Header()

            // State may be null, so every reader below uses safe calls.
            val state by model.state.collectAsState()

            // The notice shows only while toolUpdate is non-null. The link is enabled only when
            // canBeUpdated is true, so a null state leaves it disabled.
            DynamicInfoMessage(state?.toolUpdate != null) {
                Text("Update available")
                HSpacer(getUnit(0.5))
                Link("Update now", enabled = state?.canBeUpdated ?: false, onClick = model::update)
            }

            // remember keeps the chosen tab across recompositions, and it starts at 0, the
            // Projects tab.
            var selectedIndex by remember { mutableStateOf(0) }
            // List position is the tab index used by selectedIndex: 0 is Projects and 1 is Ports.
            val list = listOf(
                TabSwitchItemTitleImpl(
                    title = "Projects",
                    contentPadding = PaddingValues(top = getUnit(1)),
                    content = {
                        ProjectActions(model)
                        VSpacer(getUnit(1))
                        state?.let { ProjectsList(model, it) }
                    },
                ),
                TabSwitchItemTitleImpl(
                    title = "Ports",
                    contentPadding = PaddingValues(top = getUnit(1)),
                    content = {

                    },
                ),
            )

            // Writing the clicked index into selectedIndex triggers a recomposition that shows
            // that tab. The EventGenerator argument is ignored.
            IdeWidgetTabSwitch(
                items = list,
                selectedTabIndex = selectedIndex,
                onSwitch = { index, _ ->
                    selectedIndex = index
                },
            )
        }
    }
}

@Composable
private fun Header() {
    Row(Modifier.fillMaxWidth().padding(getUnit(2), getUnit(1.5), getUnit(2), getUnit(1)), Arrangement.spacedBy(getUnit(1)), Alignment.CenterVertically) {
        EnvironmentTitle()
        // The weighted spacer takes all leftover width, which pushes the icon to the right edge.
        Spacer(Modifier.weight(1f))
        Icon(GenericImageKeys.wideWindow, size = 20.dp)
    }
}

@Composable
private fun EnvironmentTitle() {
    Icon(GenericImageKeys.local)
    // Local host name; not shown when it can't be resolved
    val hostName = try {
        InetAddress.getLocalHost().hostName
    } catch (c: CancellationException) {
        throw c
    } catch (e: Throwable) {
        null
    }
    hostName?.let {
        Text(it)
    }
    // This label is shown whether or not the host name was found.
    Text(
        "this computer",
        color = CrystalPalette.Grays.white53,
        fontSize = 13.sp,
        fontWeight = FontWeight.Light,
    )
}

@Composable
private fun IdeWidgetTabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit,
) {
    // The same items and selectedTabIndex go to both the content area and the tab row, so the
    // highlighted tab and the visible content stay in step.
    TabSwitchLayout(
        tabContent = {
            TabSwitchTabContent(items, selectedTabIndex)
        },
        tabRow = {
            Island(
                paddingValues = PaddingValues(getUnit(2.5), getUnit(0.25), getUnit(2.5), getUnit(0.75)),
            ) {
                TabSwitchTabRow(
                    items,
                    selectedTabIndex,
                    onSwitch,
                    Modifier.fillMaxWidth(),
                    tabHeight = getUnit(3.25),
                )
            }
        },
    )
}
