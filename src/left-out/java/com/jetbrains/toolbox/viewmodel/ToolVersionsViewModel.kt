/*
 * Builds a live list of a tool's versions for the UI and runs install or cancel actions on them.
 * The state flow combines the tool manager's channel map with the current translations. For each
 * version, it finds the channel holding that version's latest build and turns that channel's state
 * into status, progress and installed flags. Install looks up the matching available tool, asks
 * for license acceptance, and only then hands it to the tool manager. Cancel passes a channel id
 * straight through.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.i18n.gettext.I18n

class ToolVersionsViewModel(
    toolWithVersions: ToolWithVersions,
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    i18nState: StateFlow<I18n>,
    private val scope: CoroutineScope,
) {
    /**
     * Recomputed whenever the channel map or the I18n value changes. The tool and its version list
     * are fixed at construction.
     */
    val state =
        toolManager.model.combineStates(
            i18nState,
        ) { toolsWithStatus, i18n ->
            val tool = toolWithVersions.tool
            val toolId = tool.applicationType
            val allVersions = toolWithVersions.versions
            // Versions are compared by equality against this value, so isStable is true only for
            // the entry equal to it.
            val stable = toolWithVersions.stableVersionWithBuilds

            // The entries are sorted by build number, highest first, after mapping. The order of
            // toolWithVersions.versions is not kept.
            ToolVersionsUiState(
                tool.name,
                allVersions.map { versionWithBuilds ->
                    val latestBuild = versionWithBuilds.latestBuild
                    // Last channel holding this tool at the version's latest build
                    val channelIdAndStatus =
                        toolsWithStatus.entries.lastOrNull {
                            // Matches only the version's latest build id. A channel holding an
                            // older build of the same version leaves channelState null.
                            it.value.tool.toolId == toolId && it.value.tool.buildNumber == versionWithBuilds.latestBuild.id
                        }
                    // With no matching channel, channelId, status and progress are null and
                    // isNotInstalled is true.
                    val channelId = channelIdAndStatus?.key?.value
                    val channelState = channelIdAndStatus?.value
                    // A state that is neither Idle nor HoldsInstalledTool, such as one in
                    // progress, makes both isNotInstalled and isInstalled false.
                    val isInstalled = channelState is ChannelState.HoldsInstalledTool
                    ToolVersionUiState(
                        toolId = toolId,
                        toolName = tool.name,
                        versionName = versionWithBuilds.version.name,
                        releaseDate = latestBuild.released,
                        buildNumber = latestBuild.id,
                        distributionId =
                            DistributionId(
                                toolId,
                                versionWithBuilds.version.name,
                                latestBuild.id,
                                null,
                            ),
                        isStable = (versionWithBuilds == stable),
                        isNotInstalled = channelState == null || channelState is ChannelState.Idle,
                        isInstalled = isInstalled,
                        whatsNew = versionWithBuilds.version.whatsNew,
                        status = channelState?.let { state -> displayNameStateFlow(state, i18n) },
                        progress = (channelState as? ChannelState.Measurable)?.progress,
                        channelId = channelId,
                    )
                }.sortedByDescending { it.buildNumber },
            )
        }

    /**
     * Returns at once and does nothing if no available tool matches the id, name and build.
     * Otherwise the work runs later in scope.
     */
    fun install(distributionId: DistributionId) {
        availableTools.value
            .get(
                distributionId.toolId,
                distributionId.versionName,
                distributionId.buildNumber,
            )?.let { tool ->
                scope.launch {
                    // If the license agreement is declined, the install is silently skipped.
                    when (uiLicenseAgreementManager.acceptLicenseAgreement(tool)) {
                        true -> toolManager.install(tool)
                        false -> Unit
                    }
                }
            }
    }

    /**
     * Needs the channel id taken from the UI state, which is null when no channel holds the
     * version.
     */
    fun cancel(channelId: ChannelId) {
        toolManager.cancelInstallOrUpdate(channelId)
    }
}
