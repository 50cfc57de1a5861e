/*
 * Renders the card for one installed tool by reading the entities linked to it and mapping them to
 * a badge, a click action and trailing buttons. The inputs are the tool's update, launch
 * restrictions, launch request, pending restart, restart request and configuration. Each user
 * action writes back through changeDatabase: a click sets or creates a launch request in
 * LAUNCHING, the restart button replaces any earlier restart request, and the update button files
 * an update request. When a managed configuration is still pending, the click opens a dialog
 * instead, and that dialog can still launch the tool.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolLaunchRestrictionEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Crystal
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Card for an installed tool.
 *
 * Displays the tool info with a status badge, the version and secondary rows,
 * a context menu and a run/restart/update action.
 */
@Composable
fun ToolCard(
  entity: InstalledToolEntity,
  modifier: Modifier = Modifier,
) {
  val i18n = LocalI18n.current

  val update = entity.toolInfo.toolUpdate()
  // Any restriction record only dims the icon through iconEnabled; the click handler does not look
  // at restrictions.
  val hasRestrictions = ToolLaunchRestrictionEntity.findAllByToolInfo(entity.toolInfo).isNotEmpty()
  val launchRequest = entity.toolInfo.toolLaunchRequest()
  val pendingRestart = PendingToolRestartEntity.findByInstalledTool(entity)
  val restartRequest = ToolRestartRequestEntity.findByInstalledTool(entity)
  val config = ToolConfigurationEntity.findByInstalledTool(entity)

  // A tool that is not launchable is treated as orphaned and gets a null onClick further down.
  val isOrphaned = !entity.isLaunchable
  // Kept as a MutableState object rather than a delegate so ToolCardMenu can both read and change
  // whether the menu is open.
  val menuExpanded = remember { mutableStateOf(false) }
  // Held in remember so that recomposition does not reset the dialog's visibility.
  var showEnterpriseConfigDialog by remember { mutableStateOf(false) }

  val vendor = entity.toolInfo.vendor
  // The accessibility text includes the vendor only when one is known; both variants take the name
  // and version from toolInfo.
  val a11yText = if (vendor != null) {
    i18n.tr("{{name}} {{version}} by {{vendor}}", "name" to entity.toolInfo.name, "version" to entity.toolInfo.version, "vendor" to vendor)
  } else {
    i18n.tr("{{name}} {{version}}", "name" to entity.toolInfo.name, "version" to entity.toolInfo.version)
  }

  // Marks the existing launch request as launching, or creates a new one
  val launchTool = changeDatabase {
    // The request is looked up again inside the change, not taken from launchRequest above, so the
    // choice follows the database state at the time the block runs.
    val existing = entity.toolInfo.toolLaunchRequest()
    if (existing != null) {
      existing.updateStatus(this, ToolLaunchRequestEntity.Status.LAUNCHING)
    } else {
      ToolLaunchRequestEntity.new(this, entity.toolInfo, ToolLaunchRequestEntity.Status.LAUNCHING)
    }
  }

  if (showEnterpriseConfigDialog) {
    EnterpriseConfigInProgressDialog(
      onCloseRequest = remember { { showEnterpriseConfigDialog = false } },
      onOpenRequest = remember(launchTool) {
        {
          // The dialog is hidden before launching, and this path skips the blocksLaunch check, so
          // the user can launch despite pending configuration.
          showEnterpriseConfigDialog = false
          launchTool()
        }
      },
    )
  }

  // Because this when is used as a value, it has to cover every status. A request in any state
  // takes precedence over the configuration fallback.
  val status: Badge = when (launchRequest?.status) {
    ToolLaunchRequestEntity.Status.RUNNING -> Badge.Active
    ToolLaunchRequestEntity.Status.ERROR -> Badge.Error
    ToolLaunchRequestEntity.Status.LAUNCHING -> Badge.Progress
    // No launch request: a tool that is being configured shows progress.
    null -> if (config?.isBeingConfigured == true) Badge.Progress else Badge.None
  }

  ToolCardScaffold(
    toolInfo = entity.toolInfo,
    badge = status,
    modifier = modifier.testTag("ToolCard"),
    iconEnabled = !hasRestrictions,
    contentDescription = a11yText,
    // Orphaned entries (isLaunchable() == false) get no Run action.
    onClick = if (isOrphaned) null
    else remember(config, launchRequest, launchTool) {
      {
        // For example, with a managed config where needsConfiguration is true and no launch
        // request, this shows the dialog; with the same config and a RUNNING request, it launches
        // directly.
        if (config.blocksLaunch(launchRequest)) showEnterpriseConfigDialog = true
        else launchTool()
      }
    },
    trailing = {
      if (update?.updateStatus is ToolUpdateEntity.UpdateStatus.Error) {
        // If the tooltip is null, TooltipArea receives null and the warning icon appears with no
        // tooltip.
        val tooltip = update.failureReasonTooltip
        TooltipArea(
          tooltip = tooltip?.let { { Text(text = it) } },
          modifier = Modifier
            .testTag("ToolCard.UpdateFailedIcon")
            .padding(end = 4.dp),
        ) {
          Icon(
            imageVector = Crystal.Action.Icons.Warning,
            contentDescription = null,
            tint = Crystal.Palette.status_error,
            modifier = Modifier.size(16.dp),
          )
        }
      }
      // A pending restart takes the place of the Update button.
      if (pendingRestart != null) {
        // The error from an earlier restart request takes priority, so a failed restart shows its
        // error text; otherwise the label is the pending restart's reason.
        val selfRestartButtonLabel =
          restartRequest?.error?.description?.localize(i18n) ?: pendingRestart.reason.description.localize(i18n)
        Button(
          text = selfRestartButtonLabel,
          modifier = Modifier.testTag("ToolCard.RestartButton"),
          enabled = restartRequest == null || restartRequest.error != null,
          primary = true,
          onClick = changeDatabase { issueRestartRequest(entity, restartRequest) },
        )
      } else {
        // The Update button appears only when update info exists, and it stays disabled until
        // isReadyToApply is true.
        update?.updateInfo?.let { updateInfo ->
          val updateButtonLabel = i18n.tr("Update")
          Button(
            text = updateButtonLabel,
            modifier = Modifier.testTag("ToolCard.UpdateButton"),
            enabled = updateInfo.isReadyToApply,
            primary = true,
            onClick = changeDatabase { ToolUpdateRequestEntity.requestUpdate(this, entity.toolInfo) },
          )
        }
      }
    },
    menu = {
      ToolCardMenu(entity = entity, contextExpandedState = menuExpanded)
    },
    body = {
      ToolCardVersionRow(
        entity = entity,
        toolUpdate = update,
        launchRequest = launchRequest,
      )

      ToolCardSecondaryRow(config = config, vendor = vendor)
    },
  )
}

/**
 * Secondary caption of the card: shows "Configuring…" while the tool is being configured,
 * otherwise the [vendor] if known.
 */
@Composable
private fun ToolCardSecondaryRow(config: ToolConfigurationEntity?, vendor: String?) {
  val i18n = LocalI18n.current
  WithContentColor(CrystalPalette.General.secondaryText) {
    when {
      // Configuring takes precedence over the vendor; when there is neither, the row shows
      // nothing.
      config?.isBeingConfigured == true -> ToolCardCaptionText(i18n.tr("Configuring…"))

      vendor != null -> ToolCardCaptionText(
        text = vendor,
        modifier = Modifier.testTag("ToolCard.Vendor"),
      )
    }
  }
}

// A managed configuration that is pending blocks launching, unless the tool is already running.
private fun ToolConfigurationEntity?.blocksLaunch(launchRequest: ToolLaunchRequestEntity?) = this != null &&
    isManaged && (isBeingConfigured || needsConfiguration) &&
    launchRequest?.status != ToolLaunchRequestEntity.Status.RUNNING

/**
 * Must be called with a ChangeScope in context, as happens inside the changeDatabase block of the
 * restart button.
 */
context(cs: ChangeScope)
fun issueRestartRequest(installedTool: InstalledToolEntity, existingRequest: ToolRestartRequestEntity?) {
  // Drop a previous request (e.g. a failed one) before issuing a new one.
  existingRequest?.delete()
  // After the delete above, at most the newly created request is left for this tool from this
  // call.
  ToolRestartRequestEntity.new(cs, installedTool)
}
