/*
 * Builds the UI state for one tool's versions and handles install and cancel requests for them.
 * The state is recomputed whenever the tool manager's channel model or the current I18n changes.
 * Each version's latest build is matched against the channels to find its install status and
 * progress. Install looks the distribution up in the available-tools snapshot, then, in the given
 * scope, asks for license acceptance before handing it to the tool manager.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.local.LocalActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.i18n.gettext.I18n

internal class LocalToolVersionsViewModel(
  toolWithVersions: ToolWithVersions,
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  i18nState: StateFlow<I18n>,
  private val scope: CoroutineScope,
) : ToolVersionsViewModel {

  override val state =
    combineStates(toolManager.model, i18nState) { toolsWithStatus, i18n ->
      val tool = toolWithVersions.tool
      val toolId = tool.applicationType
      val versionsWithBuilds = toolWithVersions.versions
      val stableVersion = toolWithVersions.stableVersionWithBuilds
      val newVersions =
        versionsWithBuilds.map { versionWithBuilds ->
          val latestVersionBuild = versionWithBuilds.latestBuild
          // the last channel matching this tool and build wins
          val toolWithStatus =
            toolsWithStatus.entries.lastOrNull {
              // Only each version's latest build is matched, by tool id and build number, so a
              // channel holding an older build of the same version leaves that version without a
              // channel, status or progress.
              it.value.tool.toolId == toolId &&
                it.value.tool.buildNumber == versionWithBuilds.latestBuild.id
            }

          val channelId = toolWithStatus?.key?.value
          val versionState = toolWithStatus?.value
          // A version with no matching channel counts as not installed.
          val isVersionInstalled = versionState is ChannelState.HoldsInstalledTool

          val versionId =
            DistributionId(
              toolId = toolId,
              versionName = versionWithBuilds.version.name,
              buildNumber = latestVersionBuild.id,
            )

          val status = versionState?.displayNameStateFlow(i18n)

          // Progress is shown only while the channel state is measurable; every other state, and a
          // missing channel, gives a null model.
          val actionProgressViewModel =
            if (versionState is ChannelState.Measurable) {
              LocalActionProgressViewModel(versionState.progress, i18nState)
            } else {
              null
            }

          // isLaunchable is true for versions with no channel and for idle channels, and isLatest
          // holds only for the version equal to the stable one.
          ToolVersionUiState(
            toolId = toolId,
            toolName = tool.name,
            versionName = versionWithBuilds.version.name,
            releaseDate = latestVersionBuild.released,
            buildNumber = latestVersionBuild.id,
            distributionId = versionId,
            isLatest = versionWithBuilds == stableVersion,
            isInstalled = isVersionInstalled,
            isLaunchable = versionState == null || versionState is ChannelState.Idle,
            changelog = versionWithBuilds.version.whatsNew,
            channelId = channelId,
            status = status,
            model = actionProgressViewModel,
          )
        }

      // Versions are listed by build number, highest first.
      ToolVersionsUiState(
        toolName = tool.name,
        sortedVersions = newVersions.sortedByDescending { it.buildNumber },
      )
    }

  override fun install(distributionId: DistributionId, toolName: String) {
    // The distribution is found by tool id, version name and build number; if the current snapshot
    // lacks it, the request is dropped without notice.
    val tool =
      availableTools.value[
          distributionId.toolId,
          distributionId.versionName,
          distributionId.buildNumber,
        ] ?: return

    // Runs in the scope so the caller returns at once, and installation starts only after the
    // license prompt reports acceptance.
    scope.launch {
      if (
        uiLicenseAgreementManager.acceptLicenseAgreement(tool.tool.name, tool.tool.licenseAgreement)
      ) {
        toolManager.install(tool)
      }
    }
  }

  override fun cancel(channelId: ChannelId) {
    toolManager.cancelInstallOrUpdate(channelId)
  }
}
