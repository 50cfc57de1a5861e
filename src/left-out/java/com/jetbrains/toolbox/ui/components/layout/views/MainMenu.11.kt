/*
 * Builds the main-menu entries for quitting and for self-updating, plus a helper that records a
 * usage-statistics event before it runs an update callback. The update entry shows a restart icon
 * once an update has been downloaded and a download icon otherwise. While an update is running,
 * its label is plain text rather than a clickable hotkey item.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.navigation.quitApp
import com.jetbrains.toolbox.ui.navigation.updateToolbox
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

// This part of the file holds the top-level composable and helper functions that build
// the main menu's quit and self-update items, with their inner content.
@Composable
private fun quitMenuItem(i18n: I18n, enabled: Boolean) {
  MenuItemWithHotkey(i18n.tr("Quit"), quitApp)
}

private fun logSelfUpdateRequest(
  statisticsManager: StatisticsManager,
  onUpdateRequest: () -> Unit,
  updateMenuItemType: FusEnums.MainMenuItems,
) {
  // The click is logged as a mouse action in the main window, tagged with the given item type,
  // before the callback runs.
  statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
    setItem(updateMenuItemType)
    setAction(FusEnums.MainMenuActions.CLICK)
    setGenerator(FusEnums.UIGenerator.MOUSE)
    setWindow(FusEnums.ReportedWindow.MAIN_WINDOW)
  }
  onUpdateRequest()
}

@Composable
private fun selfUpdateMenuItem(selfUpdates: SelfUpdateViewState, updateMenuItemText: String, enabled: Boolean) {
  HorizontalZebra(1.unit) {
    alignedByBaseline {
      // The accent colour takes the current content alpha, so the icon dims along with the text
      // around it.
      Icon(
        key = if (selfUpdates.updateDownloaded) GenericImageKeys.restart else GenericImageKeys.download,
        tint = CrystalPalette.Blues.primaryAccent.current.copy(
          alpha = LocalContentAlpha.current
        )
      )
    }
    // While an update is running, the label has no action, so a second update can't be started
    // from it.
    when (selfUpdates.updateRunning) {
      true -> Text(updateMenuItemText, modifier = Modifier.alignByBaseline())
      else -> MenuItemWithHotkey(updateMenuItemText, updateToolbox, Modifier.alignByBaseline())
    }
  }
}
