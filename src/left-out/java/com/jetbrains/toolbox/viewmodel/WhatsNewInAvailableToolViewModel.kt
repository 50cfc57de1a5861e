package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Represents a WhatsNew screen component for an available tool, encapsulating its state and logic.
 * 
 * This class handles the unique functionality needed for new tools:
 * - Installing the tool build matching the distribution
 * - Canceling tool installation
 */
class WhatsNewInAvailableToolViewModel(
    private val distributionId: DistributionId,
    private val toolManager: ToolManager,
    availableTools: StateFlow<AvailableTools>,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    i18nState: StateFlow<I18n>,
    private val scope: CoroutineScope,
) {

    /**
     * Throws IllegalStateException when the feed no longer lists this exact tool, version and
     * build, so the state cannot be computed without a matching entry.
     */
    private val availableToolBuild = availableTools.mapState { availableToolsModel ->
        checkNotNull(
            availableToolsModel[distributionId.toolId, distributionId.versionName, distributionId.buildNumber]
        ) {
            "Couldn't find available distribution($distributionId)"
        }
    }
    /**
     * Null until a channel holds this exact tool, version and build. If several match, the first
     * entry is used.
     */
    private val channelEntry = toolManager.model.mapState { model ->
        model.entries.find { (_, channel) ->
            channel.tool.toolId == distributionId.toolId
                && channel.tool.versionName == distributionId.versionName
                && channel.tool.buildNumber == distributionId.buildNumber
        }
    }

    /**
     * State representing the current UI state of the available tool
     */
    val state: StateFlow<WhatsNewInAvailableToolUiState> =
        combineStates(availableToolBuild, channelEntry, i18nState) { availableToolBuild, channelEntry, i18n ->
            val channelId = channelEntry?.key?.value
            val channelState = channelEntry?.value
            val footer = if (channelState is ChannelState.HoldsInstalledTool) {
                // No install footer once the channel already holds an installed tool.
                null
            } else {
                // Progress is null for channel states that are not Measurable. The whole progress
                // view is null when no channel matches.
                val installProgressViewState = channelState?.let {
                    InstallProgressViewState(
                        displayName = it.displayNameStateFlow(i18n),
                        progress = (it as? ChannelState.Measurable)?.progress,
                    )
                }

                ToolInstallFooterViewState(
                    getToolButtonText = i18n.tr("Install"),
                    distributionId = distributionId,
                    channelId = channelId,
                    installProgressViewState = installProgressViewState,
                )
            }
            // Build-level release notes take priority. Version-level notes are the fallback.
            WhatsNewInAvailableToolUiState(
                toolName = availableToolBuild.displayName,
                toolId = distributionId,
                channelId = channelId,
                whatsNew = availableToolBuild.build.whatsNew ?: availableToolBuild.version.whatsNew,
                footer = footer,
            )
        }

    /**
     * Installs the specific tool version found in the feed
     */
    fun install() {
        // We ensure the latest `availableToolBuild` value is used when the user clicks the "Install" button
        val build = availableToolBuild.value
        // The build is read before launching, so a feed update after the click cannot change what
        // gets installed. Install runs only when the license agreement is accepted; otherwise
        // nothing happens.
        scope.launch { if (uiLicenseAgreementManager.acceptLicenseAgreement(build)) toolManager.install(build) }
    }


    /**
     * Cancels ongoing tool installation or update
     */
    fun cancelInstallation(channelId: ChannelId) = toolManager.cancelInstallOrUpdate(channelId)
}
