/*
 * Builds a live UI state for the "what's new" view of one installed tool channel, and forwards
 * update, cancel and skip actions for that channel to the tool manager. The channel's state from
 * the tool manager's model is first paired with the catalogue of available tools, then combined
 * with the current i18n, so the UI state recomputes whenever any of them changes. The
 * displayForUpdate flag chooses between the pending update's notes and name and those of the
 * installed build. skipUpdate reads the current state value, so it acts on the update that state
 * last held.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.flow.StateFlow

import com.jetbrains.toolbox.i18n.gettext.I18n

class WhatsNewInInstalledToolViewModel(
  private val channelId: ChannelId,
  private val displayForUpdate: Boolean,
  private val toolManager: ToolManager,
  availableTools: StateFlow<AvailableTools>,
  i18nState: StateFlow<I18n>
) {

  /**
   * The catalogue entry is null when the catalogue lacks the tool, but a channel missing from the
   * model makes the combine throw instead of emitting.
   */
  private val innerState: StateFlow<Pair<ToolWithVersions?, ChannelState>> = combineStates(
    availableTools,
    toolManager.model.mapState {
      it[channelId]
    }
  ) { availableToolsModel, channelState ->
    if (channelState == null) {
      error("Couldn't find installed tool(${channelId})")
    }
    availableToolsModel.tools[channelState.tool.toolId] to channelState
  }

  val state: StateFlow<WhatsNewInInstalledToolUiState> = combineStates(
    innerState,
    i18nState
  ) { (toolWithVersions, channelState), i18n ->
    val channel = channelState.channel
    val tool = channelState.tool

    // The build is matched by build number across every version's builds, while the version is
    // matched by name and only supplies fallback notes.
    val build = toolWithVersions?.versions?.flatMap { it.builds }?.find { it.id == tool.buildNumber }
    val version = toolWithVersions?.versions?.find { it.version.name == tool.versionName }?.version

    val update = InstalledToolViewState.UpdateItem.from(channelState)

    // For an update show the pending update's notes, otherwise the installed build's (falling back to its version's)
    val whatsNew = if (displayForUpdate) {
      update?.whatsNew
    }
    else {
      build?.whatsNew ?: version?.whatsNew
    }

    val displayProgress = channelState !is ChannelState.Idle &&
      channelState !is ChannelState.Refreshing &&
      channelState !is ChannelState.ApplyingConfigurator &&
      channelState !is ChannelState.Uninstalling

    // && binds tighter than ||, so the footer shows when an update is ready, or when the channel
    // is neither Idle nor Uninstalling; for example, Idle with a ready update gives true, and
    // Uninstalling with none gives false.
    val displayFooter = update?.isReadyToApply == true ||
      channelState !is ChannelState.Idle &&
      channelState !is ChannelState.Uninstalling


    WhatsNewInInstalledToolUiState(
      displayName = if (displayForUpdate) {
        update?.displayName ?: channel.displayNameWithoutVersion(tool)
      }
      else {
        channel.displayNameWithVersion(tool)
      },
      toolId = tool.toolId,
      buildVersion = tool.buildNumber,
      whatsNew = whatsNew,
      footer = update?.let {
        // A footer exists only when the channel has an update item, and the skip button appears
        // only for installed-build notes when that update has notes of its own.
        ToolUpdateFooterViewState(
          InstalledToolViewState.WhatsNewInToolViewState(
            tool.toolId,
            channel.displayNameWithoutVersion(tool),
            channelId,
            tool.versionName,
            tool.buildNumber,
            it,
            null
          ),
          InstallProgressViewState(
            channelState.displayNameStateFlow(i18n),
            if (channelState is ChannelState.Measurable) {
              channelState.progress
            }
            else {
              null
            }
          ),
          displayInstallProgress = displayProgress,
          displaySkipButton = !displayForUpdate && it.whatsNew != null
        )
      },
      displayFooter = displayFooter
    )
  }

  fun update() {
    toolManager.update(channelId)
  }

  fun cancelUpdate() {
    toolManager.cancelInstallOrUpdate(channelId)
  }

  fun skipUpdate() {
    // Nothing is skipped when the current state lacks a footer, an update, a distribution id or a
    // build number.
    state.value.footer?.whatsNewInTool?.update?.distributionId?.buildNumber?.let { buildNumber ->
      toolManager.skipUpdate(channelId, buildNumber)
    }
  }
}
