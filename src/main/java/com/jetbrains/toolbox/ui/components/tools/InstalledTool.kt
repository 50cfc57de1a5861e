/*
 * Renders one installed tool as a large list item: a title with version or status, the tool icon,
 * a status line, at most one action button chosen from the tool's state, and an overflow menu of
 * further actions. Changes to the installation go to ToolsListViewModel keyed by channel id,
 * screens open through the navigator, and launching, uninstalling, continuing an update and
 * installing a missing tool are handed to the caller's lambdas.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.RestartButton
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.UpdateButton
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState.ContentMode
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText

/**
 * One installed tool of the tools list: a click launches it (unless it has child tools, which launch on their own
 * rows), the buttons update it, finish an update or install a missing tool, and the menu holds the other actions.
 */
@Composable
internal fun InstalledTool(
    state: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    isReadyToReorder: Boolean,
    isOpening: Boolean,
    modifier: Modifier = Modifier,
    onOptionsLaunch: (RunAsMode, Boolean?) -> Unit,
    showUninstallDialog: () -> Unit,
    continueUpdateDialog: () -> Unit,
    installMissingTool: (NewToolInstallUnmanagedInfo) -> Unit,
) {
    // Locals are read during composition so the slot lambdas and click handlers below can capture
    // them.
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val devEnvironmentId = LocalRemoteEnvironmentId.current
    // Opening outranks running, which outranks the plain version: a tool at 1.2 that is running
    // shows "1.2 · running", but shows "opening…" while it is being opened.
    val version = when {
        isOpening -> i18n.tr("opening…")
        state.isRunning -> i18n.tr("{{version}} · running", "version" to state.version)
        else -> state.version
    }

    // The row is clickable only when the tool has no child tools and can run; then a click
    // launches it with the default run-as mode and the split-mode setting, otherwise onClick is
    // null.
    LargeItem(
        title = { ItemTitle(title = state.name, description = version) },
        modifier = modifier,
        onClick = if (state.childTools.isEmpty() && state.canRun) {
            { onOptionsLaunch(state.runAsModes.default, state.runInSplitMode) }
        } else null,
        icon = { size -> ToolIcon(state.icon, size = size, enabled = state.isEnabled) },
        description = {
            when (val mode = state.description.mode) {
                is ContentMode.PendingStatus -> SecondaryText(mode.status)
                is ContentMode.PendingUpdateTooltip -> SecondaryText(mode.status)
                is ContentMode.ActiveStatus -> SecondaryText(mode.toolActiveStatusRowViewState.status.collectAsState().value)
                is ContentMode.DelayedActiveStatus -> SecondaryText(mode.toolActiveStatusRowViewState.status.collectAsState().value)
                // NoContent leaves the slot empty; the active branches collect their status flow,
                // so the line recomposes as the status changes.
                ContentMode.NoContent -> Unit
            }
        },
        action = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Copied to locals so the when branches below can smart-cast them.
                val updateItem = state.updateItem
                val reasonForRestart = state.reasonForRestart
                // The first matching case wins, so at most one button shows; an idle installed
                // tool with no restart reason and no update shows none.
                when {
                    // A missing tool that is idle is offered for install with its id, name,
                    // version and build.
                    !state.isInstalled && state.isIdle -> Button(text = i18n.tr("Install"), onClick = {
                        installMissingTool(NewToolInstallUnmanagedInfo(state.toolId, state.name, state.version, state.build))
                    })
                    // Restart reasons come before an available update: with both present, the
                    // continue or restart button shows.
                    reasonForRestart is InstalledToolViewState.ReasonForRestart.OtherIssues ->
                        Button(text = reasonForRestart.buttonTitle.localize(i18n), onClick = continueUpdateDialog)
                    reasonForRestart is InstalledToolViewState.ReasonForRestart.ToolIsRunning ->
                        RestartButton(reasonForRestart.tooltipMessage.localize(i18n), { toolsListViewModel.restart(state.channelId) })
                    updateItem != null && state.isIdle ->
                        UpdateButton(updateItem, { toolsListViewModel.updateApplication(state.channelId) })
                    // Any busy tool that matched nothing above can be cancelled.
                    !state.isIdle -> Button(text = i18n.tr("Cancel"), onClick = { toolsListViewModel.cancel(state.channelId) })
                }
                // listOfNotNull drops the optional entries: launch-as needs a menu run mode,
                // update-to needs a skipped update, skip needs an update that may be skipped, roll
                // back needs a downgrade item. Uninstall, after the separator, is marked unsafe
                // and enabled only while allowed and idle.
                Menu(items = listOfNotNull(
                    state.runAsModes.fromMenu?.let { runAs ->
                        MenuItem(i18n.tr("Launch as {{mode}}", "mode" to runAs.name), enabled = state.canRun, onClick = { onOptionsLaunch(runAs, state.runInSplitMode) })
                    },
                    MenuItem(i18n.tr("Settings"), enabled = state.settingsAvailable, onClick = {
                        navigator.navigate(Screen.InstalledToolMeta(devEnvironmentId, InstalledToolData(state.channelId, state.toolId, state.build, state.name, state.version)))
                    }),
                    MenuItem(i18n.tr("Other versions"), enabled = state.otherVersionsAreAvailable, onClick = {
                        navigator.navigate(Screen.NewToolVersions(devEnvironmentId, state.toolId, state.name))
                    }),
                    state.skippedUpdateItem?.let { MenuItem(i18n.tr("Update to {{version}}", "version" to it.displayName), onClick = { toolsListViewModel.updateToSkipped(state.channelId) }) },
                    state.updateItem?.takeIf { state.canUpdateBeSkipped }?.let {
                        // The skipped update is recorded by the build number of its distribution
                        // id.
                        MenuItem(i18n.tr("Skip this update"), onClick = { toolsListViewModel.skipUpdate(state.channelId, it.distributionId.buildNumber) })
                    },
                    state.downgradeItem?.let { MenuItem(i18n.tr("Roll back to {{version}}", "version" to it.displayName), onClick = { toolsListViewModel.downgrade(state.channelId) }) },
                    MenuItem(i18n.tr("Show logs"), onClick = { toolsListViewModel.showLogs(state.channelId) }),
                    MenuSeparator(),
                    MenuItem(i18n.tr("Uninstall"), enabled = state.isUninstallationAllowed && state.isIdle, unsafe = true, onClick = showUninstallDialog),
                )) {
                    // The menu trigger is labelled with the tool's name.
                    MoreIcon(i18n.tr("More actions for {{toolName}}", "toolName" to state.name))
                }
            }
        },
    )
}
