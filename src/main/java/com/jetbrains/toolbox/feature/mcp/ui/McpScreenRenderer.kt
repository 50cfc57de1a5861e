/*
 * Draws the MCP screen as a tabbed layout over a gradient background. A remembered index picks the
 * tab, and the tab row and the content area both read it. The tab list is rebuilt on each
 * composition: Servers and Clients are always present, and Kitchen Sink is added only when the
 * internal mcpKitchenSink setting is on. The Clients and Kitchen Sink tabs use the injected client
 * applications and tool manager.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.ui.pages.McpClientsPage
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewScrollableArea
import com.jetbrains.toolbox.ui.frontend.UiRenderModule
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.layout.VSpacer
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.Color
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor

class McpScreenRenderer(
  private val mcpClientApplications: McpClientApplications,
  private val toolManager: ToolManager,
  private val settingsManager: SettingsManager,
) : UiRenderModule {

  /**
   * The vararg data is never read; the screen takes all its input from the constructor
   * dependencies.
   */
  @Composable
  override fun render(vararg data: Any) {
    // Paints the fixed palette defined below behind the whole screen before the tabs are laid out.
    DefaultGradientBackgroundEffect(backgroundColors)
    // Starts at 0, so Servers is selected first; remember keeps the choice across recompositions
    // but not after this call leaves the composition.
    val selectedTabIndex = remember { mutableStateOf(0) }
    // List order fixes the tab indices: 0 is Servers, 1 is Clients, and 2 is Kitchen Sink only
    // when it is present.
    val tabs = buildList {
      add(TabSwitchItemTitleImpl(title = "Servers", scrollable = false, contentPadding = PaddingValues(), content = { McpServersPage() }))
      add(TabSwitchItemTitleImpl(title = "Clients", scrollable = false, contentPadding = PaddingValues(), content = { ViewScrollableArea { McpClientsPage(mcpClientApplications, toolManager) } }))
      // The settings value is read while the list is built, so the Kitchen Sink tab follows
      // whatever value the settings hold at that composition.
      val selfSettings: SelfSettings = settingsManager.settings.value
      if (selfSettings.internal.mcpKitchenSink) {
        add(TabSwitchItemTitleImpl(title = "Kitchen Sink", scrollable = false, contentPadding = PaddingValues(), content = { ViewScrollableArea { McpKitchenSink(mcpClientApplications) } }))
      }
    }
    // Both slots read selectedTabIndex.value, so a switch in the row recomposes the row's
    // highlight and the shown content together.
    TabSwitchLayout(
      tabRow = {
        Island(
          paddingValues = PaddingValues(start = getUnit(2.5), top = getUnit(0.25), end = getUnit(2.5), bottom = getUnit(0.75)),
        ) {
          // Keyed on the state holder, so the same lambda is reused on each recomposition; it only
          // stores the index and ignores the EventGenerator.
          val selectedTabHandler = remember(selectedTabIndex) { { index: Int, _: EventGenerator -> selectedTabIndex.value = index } }
          TabSwitchTabRow(
            items = tabs,
            selectedTabIndex = selectedTabIndex.value,
            onSwitch = selectedTabHandler,
            modifier = Modifier.fillMaxWidth(),
            edgePadding = getUnit(0),
            tabDelimiter = getUnit(3.25),
          )
        }
      },
      tabContent = {
        VSpacer(getUnit(1))
        TabSwitchTabContent(tabs, selectedTabIndex = selectedTabIndex.value)
      })
  }
}

/**
 * Holds a light and a dark ThemeColor for each area of the gradient effect; it is internal, so
 * other files in the same module can use it.
 */
internal val backgroundColors: BackgroundColors = BackgroundColors(
  left = ThemeColor(light = Color("#FAD8AB"), dark = Color("#482A2A")),
  topLarge = ThemeColor(light = Color("#F9CDCD"), dark = Color("#421F1F")),
  topSmall = ThemeColor(light = Color("#FC7C78"), dark = Color("#6A4631")),
  bottom = ThemeColor(light = Color("#F6A8A6"), dark = Color("#412932")),
  rightLarge = ThemeColor(light = Color("#FBCAAA"), dark = Color("#37222F")),
  rightSmall = ThemeColor(light = Color("#F9D997"), dark = Color("#4D2237")),
)
