/*
 * Presents one available tool build as a "what's new" screen with an install footer, and starts or
 * cancels its installation. availableToolBuild resolves the build from the available-tools flow,
 * and channelEntry finds the tool-manager channel for that same build. state combines both with
 * the i18n flow into one UI state, recomputed whenever any source changes. install launches in the
 * given scope and asks for license acceptance before handing the build to the tool manager.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.local.LocalActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.i18n.gettext.I18n

class LocalWhatsNewInAvailableToolViewModel(
  private val distributionId: DistributionId,
  private val toolManager: ToolManager,
  availableTools: StateFlow<AvailableTools>,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  i18nState: StateFlow<I18n>,
  private val scope: CoroutineScope
) : WhatsNewInAvailableToolViewModel {
  /**
   * The lookup throws IllegalStateException when the build is absent, so the distribution must be
   * listed in availableTools whenever this mapping runs.
   */
  private val availableToolBuild = availableTools.mapState { availableToolsModel ->
    availableToolsModel.get(distributionId.toolId, distributionId.versionName, distributionId.buildNumber) ?: throw IllegalStateException("Couldn't find available distribution(${distributionId})")
  }

  private val channelEntry: StateFlow<Map.Entry<ChannelId, ChannelState>?> = toolManager.model.mapState { model ->
    model.entries.firstOrNull {
      val channelState = it.value
      // A channel matches only when tool id, version name and build number all agree; if none
      // does, the entry is null, and if several do, the first one wins.
      channelState.tool.toolId == distributionId.toolId && channelState.tool.versionName == distributionId.versionName && channelState.tool.buildNumber == distributionId.buildNumber
    }
  }

  override val state: StateFlow<WhatsNewInAvailableToolUiState> =
    combineStates(availableToolBuild, channelEntry, i18nState) { availableToolBuild, channelEntry, i18n ->
      val channelId = channelEntry?.key?.value
      val channelState = channelEntry?.value

      WhatsNewInAvailableToolUiState(
        displayName = availableToolBuild.displayName,
        distributionId = distributionId,
        channelId = channelId,
        whatsNew = availableToolBuild.build.whatsNew ?: availableToolBuild.version.whatsNew,
        footer = if(channelState !is ChannelState.HoldsInstalledTool) {
          ToolInstallFooterViewState(
            installAction = i18n.tr("Install"),
            distributionId = distributionId,
            channelId = channelId,
            progress = channelState?.let {
              InstallProgressViewState(
                message = it.displayNameStateFlow(i18n),
                progressViewModel = (channelState as? ChannelState.Measurable)?.progress?.let { LocalActionProgressViewModel(it, i18nState) },
              )
            }
          )
        } else {
          null
        }
      )
    }

  override fun install() {
    // The build is read before launching, so the install uses the build that is current at call
    // time.
    val build = availableToolBuild.value
    scope.launch {
      val wasAccepted = uiLicenseAgreementManager.acceptLicenseAgreement(build.tool.name, build.tool.licenseAgreement)
      if (wasAccepted) {
        toolManager.install(build)
      }
    }
  }

  /**
   * Cancels only through the tool manager, for whichever channel id the caller passes, typically
   * the one from the footer state.
   */
  override fun cancelInstallation(channelId: ChannelId) = toolManager.cancelInstallOrUpdate(channelId)
}
