package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.Unit
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.animations.FastFadeInOut

/**
 * Fallback for composition outside MainWindowSidebar, which always provides its own spec.
 */
private val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.Default) }
/**
 * Unspecified lets the text take its usual color when no sidebar color is provided.
 */
private val LocalSidebarItemTextColor = compositionLocalOf { Color.Unspecified }
private val SidebarGap = 1.Unit
private val SidebarItemIconSize = 2.Unit
private val SidebarItemGap = 1.Unit
private val FullSidebarItemPadding = PaddingValues(0.75.Unit)
private val CompactSidebarItemPadding = PaddingValues(0.75.Unit)
private val SidebarSeparatorPadding = PaddingValues(horizontal = 0.25.Unit, vertical = 0.75.Unit)
private val CompactSidebarItemTooltipCornerRadius = 1.Unit
private val CompactSidebarItemTooltipMinHeight = 4.Unit
/**
 * Tooltip anchors at the end edge, offset half a unit outward so it clears the item.
 */
private val CompactSidebarItemTooltipPlacement = TooltipPlacement.ComponentRect(Alignment.CenterEnd, Alignment.CenterEnd, DpOffset(
  0.5.Unit, 0.Unit))
@Composable
internal fun MainWindowSidebar(
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
  modeSpec: SidebarModeSpec,
  modifier: Modifier = Modifier
) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  // Item labels are hidden in compact mode by fading their color to transparent
  val color = if(modeSpec.mode == SidebarMode.Full) {
    // Full-mode labels take the surrounding content color with the current Material content alpha,
    // so they match other text at the same emphasis.
    LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
  }
  else {
    Color.Transparent
  }
  // In animated mode the label color fades with the sidebar animation; otherwise snap() jumps
  // straight to the target so labels never flash during an instant mode change.
  val sidebarItemTextColor by animateColorAsState(color, animationSpec = if (modeSpec.animated) {
    sidebarAnimationSpec()
  }
  else {
    snap()
  })
  Island(modifier, PaddingValues()) {
    // Every SidebarItem below reads the mode and label color from these locals rather than
    // parameters, so items composed outside this provider fall back to the defaults.
    CompositionLocalProvider(
      LocalSidebarModeSpec provides modeSpec,
      LocalSidebarItemTextColor provides sidebarItemTextColor
    ) {
      Column(Modifier.fillMaxHeight()) {
        // The weighted column takes all spare height, which pushes the self-update entry to the
        // bottom edge.
        Column(modifier = Modifier.weight(1f)) {
          SidebarItem(i18n.getText("tab.title.settings"), CoreResources.Settings, Screen.Settings)
          SidebarItem(i18n.getText("tab.title.toolboxApps"), CoreResources.ToolboxApps, Screen.InstalledToolsList)
          // Items are omitted entirely, not disabled, when the menu model hides them.
          if (mainMenuViewModel.showAllTools) {
            SidebarItem(i18n.getText("tab.title.allTools"), CoreResources.Catalog, Screen.UntrackedToolsList)
          }
          SidebarItem(i18n.getText("tab.title.auxTools"), CoreResources.AuxiliaryTools, Screen.AuxToolsList)
          SidebarItem(i18n.getText("command.open.trainings"), CoreResources.Pause, Screen.Tutorials)
          if (mainMenuViewModel.canShowAccounts) {
            SidebarItem(i18n.getText("tab.title.accounts"), CoreResources.Accounts, Screen.Accounts)
          }
        }
        SelfUpdateSidebarEntry(selfUpdateViewModel.availableVersion, selfUpdateViewModel::updateAvailable, selfUpdateViewModel::restartToUpdate, listViewModel.isShowing)
      }
    }
    // Shown while at least one background operation is counted as busy; zero hides it.
    DynamicBottomBlinker(listViewModel.busyCount > 0)
    // Composed after the column, so the progress bar sits on top of the items at the top edge.
    FastFadeInOut(listViewModel.isLoading, Modifier.align(Alignment.TopCenter)) {
      // Gives screen readers a label for the otherwise silent progress bar.
      val description = i18n.getText("command.open.loading")
      LinearProgressIndicator(
        Modifier.height(3.dp).fillMaxWidth().semantics { contentDescription = description }
      )
    }
  }
}
@Composable
private fun BoxScope.DynamicBottomBlinker(visible: Boolean, modifier: Modifier = Modifier) = DynamicBlinker(visible, modifier.align(Alignment.BottomCenter)) {
  Text(LocalI18n.current.getText("command.open.loading"))
}
@Composable
private fun DynamicBlinker(visible: Boolean, modifier: Modifier = Modifier, blinkerContent: @Composable() () -> Unit) =
  FastFadeInOut(visible, modifier) { blinkerContent() }
@Composable
private fun SidebarItem(text: String, iconSource: UiImage, screen: Screen) {
  SidebarItemWithTooltip(text, Modifier.sidebarItemNavigation(screen).sidebarItemContainer()) { iconSize ->
    SidebarItemIcon(source = iconSource, size = iconSize)
    true
  }
}
@Composable
private fun SidebarItemIcon(source: UiImage, size: Dp) {
  Icon(source, null, size)
}
@Composable
private fun SidebarItemText(text: String, modifier: Modifier = Modifier, onOverflow: (Boolean) -> Unit) {
  TextWithOverflow(text, modifier, LocalSidebarItemTextColor.current, overflow = onOverflow)
}
