/*
 * Builds the what's-new screen state for one installed tool channel by joining the tool catalogue,
 * the tool manager's per-channel state and the current translations. innerState pairs the
 * catalogue entry for the channel's tool with its ChannelState, and state derives notes, name,
 * footer and progress visibility from that pair. displayForUpdate switches between the pending
 * update's notes and the installed build's notes. The actions forward to the tool manager by
 * channel id; skip reads the build number from the latest state.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.progress.local.LocalActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import kotlinx.coroutines.flow.StateFlow

import com.jetbrains.toolbox.i18n.gettext.I18n

class LocalWhatsNewInInstalledToolViewModel(
  private val channelId: ChannelId,
  private val displayForUpdate: Boolean,
  private val toolManager: ToolManager,
  availableTools: StateFlow<AvailableTools>,
  i18nState: StateFlow<I18n>
) : WhatsNewInInstalledToolViewModel {

  private val innerState: StateFlow<Pair<ToolWithVersions?, ChannelState>> =
    combineStates(availableTools, toolManager.model.mapState { it[channelId] }) { availableToolsModel, channelState ->
      channelState ?: error("Couldn't find installed tool($channelId)")
      // Null when the catalogue has no entry for this tool id, which leaves both matches below
      // null.
      val toolState: ToolWithVersions? = availableToolsModel.tools[channelState.tool.toolId]
      toolState to channelState
    }

  override val state: StateFlow<WhatsNewInInstalledToolUiState> =
    combineStates(innerState, i18nState) { (toolWithVersions, channelState) , i18n ->
      val channel = channelState.channel
      val tool = channelState.tool
      // Searches the builds of every catalogue version for the installed build number.
      val matchingBuild = toolWithVersions?.versions?.flatMap { it.builds }?.find { it.id == tool.buildNumber }
      val matchingVersion = toolWithVersions?.versions?.find { it.version.name == tool.versionName }?.version

      val update: InstalledToolViewState.UpdateItem? = InstalledToolViewState.UpdateItem.from(channelState)

      val whatsNew = if (displayForUpdate) {
        update?.whatsNew
      } else {
        if (matchingBuild != null) {
          // Build-level notes win; version-level notes are the fallback when the build has none.
          matchingBuild.whatsNew ?: matchingVersion?.whatsNew
        } else {
          matchingVersion?.whatsNew
        }
      }

      // Progress is hidden only for Idle, Refreshing, ApplyingConfigurator and Uninstalling; any
      // other state shows it.
      val displayProgress = if(channelState is ChannelState.Idle ||
        channelState is ChannelState.Refreshing ||
        channelState is ChannelState.ApplyingConfigurator ||
        channelState is ChannelState.Uninstalling) {
        false
      } else {
        true
      }

      // Needs an update; then shown if it is ready to apply or the channel is busy, so an Idle
      // channel with an unready update gives false.
      val displayFooter = update != null && (update.isReadyToApply() || channelState !is ChannelState.Idle && channelState !is ChannelState.Uninstalling)

      val toolName = if (displayForUpdate) {
        update?.displayName ?: displayNameWithoutVersion(channel, tool)
      } else {
        displayNameWithVersion(channel, tool)
      }

      WhatsNewInInstalledToolUiState(
        toolName,
        tool.toolId,
        tool.buildNumber,
        whatsNew,
        footer = if (update != null) {
          // Built only when an update exists, so the footer is null otherwise.
          val whatsNew = InstalledToolViewState.WhatsNewInToolViewState(
            tool.toolId,
            displayNameWithoutVersion(channel, tool),
            channelId,
            tool.versionName,
            tool.buildNumber,
            update
          )

          ToolUpdateFooterViewState(
            whatsNew,
            InstallProgressViewState(
              channelState.displayNameStateFlow(i18n),
              (channelState as? ChannelState.Measurable)?.progress?.let {
                // A progress view model exists only for Measurable states carrying non-null
                // progress.
                LocalActionProgressViewModel(it, i18nState)
              }
            ),
            displayProgress, canViewWhatsNew = !displayForUpdate && update.whatsNew != null
          )
        } else null,
        displayFooter
      )
    }

  override fun update() {
    toolManager.update(channelId)
  }

  override fun cancelUpdate() {
    toolManager.cancelInstallOrUpdate(channelId)
  }

  override fun skipUpdate() {
    // Null when there is no footer or update, in which case nothing is skipped.
    val buildNumber = state.value.footer?.whatsNewInTool?.update?.distributionId?.buildNumber
    buildNumber?.let { toolManager.skipUpdate(channelId, it) }
  }
}
