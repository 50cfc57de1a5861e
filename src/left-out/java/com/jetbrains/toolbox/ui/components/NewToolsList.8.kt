/*
 * Builds and shows the action menu for one installed tool. It reads the navigator, settings, usage
 * logger and translator from composition locals, then builds a list of menu entries from the
 * InstalledToolViewState and hands that list to ItemMenu, anchored on a MoreIcon. Each logged
 * click records a usage event through one shared remembered lambda before it calls the view model,
 * navigates, or invokes a caller callback. Whether an entry appears depends on optional fields of
 * the state, and whether it is enabled mostly depends on the channel state.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localSettingsManager
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem

// Builds the action menu for an installed tool.
@Composable
private fun InstalledToolMenu(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  otherVersionsAreAvailable: Boolean,
  suppressOnboarding: Boolean,
  onLaunchRequest: (RunAsMode) -> Unit,
  onUninstalling: (NewToolUninstallInfo) -> Unit,
) {

  val navigator = localNavigator.current
  val settingsManager = localSettingsManager.current
  // Settings are collected as state, so changing them recomposes the menu and can switch how
  // version labels are built.
  val settings by settingsManager.settings.collectAsState()
  val statisticsManager = localStatisticsManager.current
  val i18n = localI18n.current

  // Remembered without keys, so the same lambda is reused on every recomposition; the
  // selected-item field is added only when one is given, which means open and close events carry
  // just the action.
  val logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit = remember {
    { action, uiSelectedItem ->
      statisticsManager.logger.logVararg(
        eventId = Fus.Counters.UI.installedToolsPopup) {
        field(Fus.Outcomes.UI.action, action)
        uiSelectedItem?.let { field(Fus.Outcomes.UI.selectedItem, it) }
      }
    }
  }

  // Maps true to OPEN and false to CLOSE, with no selected item.
  val logMenuToggle: (Boolean) -> Unit = remember {
    { open -> logMenuAction(if (open) FusEnums.UIAction.OPEN else FusEnums.UIAction.CLOSE, null) }
  }

  val logMenuItemClick: (FusEnums.UISelectedItem) -> Unit = remember {
    { uiSelectedItem -> logMenuAction(FusEnums.UIAction.ACTION, uiSelectedItem) }
  }

  // Both the internal switch and the showInstalledBuild flag must be on; the result is passed to
  // getToolVersion for every version label below.
  val isInstalledBuildShown  = settings.internal.enabled && settings.internal.showInstalledBuild
  // Any state other than Idle counts as unavailable, which disables Update, Downgrade, Install
  // skipped and Uninstall.
  val channelNotAvailable = toolState.state !is ChannelState.Idle
  // UpdatePending is excluded here, so during UpdatePending the Skip entry stays enabled while the
  // other version actions are disabled.
  val channelNeedsAttention = channelNotAvailable && toolState.state !is ChannelState.UpdatePending
  val menuItems = buildList {

    // The click is logged as CONFIGURE_RESHARPER whichever tool this is.
    if (toolState.hasSetupWizard) {
      add(MenuItem(
        label = i18n.tr("Setup wizard…"),
        onClick = {
          logMenuItemClick(FusEnums.UISelectedItem.CONFIGURE_RESHARPER)
          toolsListViewModel.launchSetupWizard(toolState)
        }
      ))
    }

    // Always added but enabled only for an installed tool; a click logs both the popup action and
    // a separate toolSettings event before navigating.
    add(MenuItem(
      label = i18n.tr("Settings"),
      onClick = {
        logMenuItemClick(FusEnums.UISelectedItem.SETTINGS)
        statisticsManager.logger.logVararg(
          eventId = Fus.Counters.UI.toolSettings) {
          field(Fus.Outcomes.UI.uiSettings, Fus.Outcomes.UI.toolActionsMenu)
        }
        navigator.navigate(Screen.InstalledToolMeta(toolState.channelId))
      },
      enabled = toolState.isInstalled
    ))

    // Shown only when whatsNew is non-null; the final false is passed to the screen by position.
    if (toolState.whatsNew != null) {
      add(MenuItem(
        label = i18n.tr("What's new"),
        onClick = {
          logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)
          statisticsManager.logger.logVararg(
            eventId = Fus.Counters.UI.whatsNew) {
            field(Fus.Outcomes.UI.action, Fus.Outcomes.UI.installedTool)
          }
          navigator.navigate(Screen.NewWhatsNewInInstalledTool(
            toolName = toolState.name,
            version = toolState.version,
            build = toolState.build,
            channelId = toolState.channelId,
            false
          ))
        }
      ))
    }


    // Always present; its enabled flag comes straight from the caller.
    add(MenuItem(
      label = i18n.tr("Other versions"),
      enabled = otherVersionsAreAvailable,
      onClick = {
        logMenuItemClick(FusEnums.UISelectedItem.OTHER_VERSIONS)
        navigator.navigate(Screen.NewToolVersions(toolState.toolId, toolState.name))
      }
    ))

    val menuRunAsMode: RunAsMode? = toolState.runAsModes.fromMenu

    // Offered only for a tool without child tools and when fromMenu yields a mode; the click
    // forwards that mode to onLaunchRequest and logs nothing.
    if (toolState.childTools.isEmpty() && menuRunAsMode != null) {
        add(MenuItem(
          label = when (menuRunAsMode) {
            RunAsMode.RunAsUser -> i18n.tr("Run as current user")
            RunAsMode.RunAsAdministrator -> i18n.tr("Run as administrator")
          },
          onClick = { onLaunchRequest(menuRunAsMode) }
        ))
      }

    // Separates the navigation entries above from the version and uninstall actions below.
    add(MenuDelimiter())



    // Adds two entries, Update and Skip; the visible label uses the raw version, while the
    // accessibility label uses accessibleVersion for screen readers.
    toolState.updateItem?.let { item ->
      val version = getToolVersion(item, isInstalledBuildShown)
      val autoActionText = i18n.tr("Update to {{version}}", "version" to accessibleVersion(version))
      val removeActionText = i18n.tr("Update to {{version}}", "version" to version)
      add(MenuItem(
        label = removeActionText,
        enabled = !channelNotAvailable,
        accessibilityLabel = autoActionText,
        onClick = {
          logMenuItemClick(FusEnums.UISelectedItem.UPDATE)
          toolsListViewModel.updateApplication(toolState.channelId)
        }
      ))
      val skipText1 = i18n.tr("Skip {{version}}", "version" to version)
      val skipText2 = i18n.tr("Skip {{version}}", "version" to accessibleVersion(version))
      add(MenuItem(
        label = skipText1,
        enabled = !channelNeedsAttention,
        accessibilityLabel = skipText2,
        onClick = {
          logMenuItemClick(FusEnums.UISelectedItem.SKIP_UPDATE)
          toolState.updateItem?.distributionId?.let {
            // updateItem is read again when clicked; if it or its distributionId is null by then,
            // the click is logged but nothing is skipped.
            toolsListViewModel.skipUpdate(toolState.channelId, it.buildNumber)
          }
        }
      ))
    }

    // Shown only when a downgrade target exists, labelled the same way as the update entry.
    toolState.downgradeItem?.let { item ->
      val version = getToolVersion(item, isInstalledBuildShown)
      val autoActionText = i18n.tr("Downgrade to {{version}}", "version" to accessibleVersion(version))
      val removeActionText = i18n.tr("Downgrade to {{version}}", "version" to version)
      add(MenuItem(
        label = removeActionText,
        enabled = !channelNotAvailable,
        accessibilityLabel = autoActionText,
        onClick = {
          logMenuItemClick(FusEnums.UISelectedItem.DOWNGRADE)
          toolsListViewModel.downgrade(toolState.channelId)
        }
      ))
    }

    // Offers to install an update that was skipped before, enabled only while the channel is Idle.
    toolState.skippedUpdateItem?.let { item ->
      val version = getToolVersion(item, isInstalledBuildShown)
      val autoActionText = i18n.tr("Install skipped {{version}}", "version" to accessibleVersion(version))
      val removeActionText = i18n.tr("Install skipped {{version}}", "version" to version)
      add(
        MenuItem(
          label = removeActionText,
          enabled = !channelNotAvailable,
          accessibilityLabel = autoActionText,
          onClick = {
            logMenuItemClick(FusEnums.UISelectedItem.INSTALL_SKIPPED)
            toolsListViewModel.updateToSkipped(toolState.channelId)
          }
        )
      )
    }

    // Always added; the click passes only the channel id and name to onUninstalling, and the
    // preview draws the label in the theme's onError color.
    add(MenuItem(
      label = i18n.tr("Uninstall…"),
      onClick = {
        logMenuItemClick(FusEnums.UISelectedItem.UNINSTALL)
        onUninstalling(
          NewToolUninstallInfo(
            channelId = toolState.channelId,
            toolName = toolState.name
          )
        )
      },
      enabled = !channelNotAvailable,
      preview = {
        Text(
          text = i18n.tr("Uninstall…"),
          color = MaterialTheme.colors.onError
        )
      }
    ))

  }

  // The test tag lets UI tests find this menu; open and close are logged through logMenuToggle.
  ItemMenu(
    accessibilityLabel = i18n.tr("Tool actions"),
    items = menuItems,
    modifier = Modifier.testTag("installedToolMenu"),
    onMenuOpened = { logMenuToggle(true) },
    onMenuClosed = { logMenuToggle(false) },
    anchor = { iconTooltip ->
      MoreIcon(
        iconTooltip,
        i18n.tr("{{toolName}} menu", "toolName" to toolState.name)
      )
      if (!suppressOnboarding) {
        // The first-install callout is drawn beside the anchor icon unless the caller suppresses
        // onboarding.
        FirstIDEInstalledCallout()
      }
    })
}
