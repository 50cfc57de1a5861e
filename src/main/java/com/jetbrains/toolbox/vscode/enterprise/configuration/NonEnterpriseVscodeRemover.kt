/*
 * A refresh step that, while the VS Code toggle is off, abandons every idle channel that meets two
 * conditions: its history says the tool was detected, and its tool carries the VsCodeFamily tag.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.AggregatedFeatureToggles
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.vscode.VSCodeEnabled
import com.jetbrains.toolbox.vscode.VsCodeFamily

/**
 * VS Code-like editors are listed only while the organisation enables their management: once it does not, the
 * editors found on disk earlier leave the list (they stay installed).
 */
class NonEnterpriseVscodeRemover(
    private val toolManager: ToolManager,
    private val aggregatedFeatureToggles: AggregatedFeatureToggles,
    private val applicationInfoService: ApplicationInfoService,
) : ApplicationsRefreshStep {
    override val refreshStepId = ApplicationsRefreshStepId.NON_ENTERPRISE_VSCODE

    override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
        // With the toggle on, the step does nothing.
        if (VSCodeEnabled in aggregatedFeatureToggles) return Result.success(Unit)
        // Busy channels and editors the program installed itself are left alone. Only the current
        // snapshot of the model is checked.
        toolManager.model.value.forEach { (channelId, state) ->
            if (state is ChannelState.Idle && state.channel.history.source == InstallSource.Detected &&
                applicationInfoService.hasTag(state.tool.toolId, VsCodeFamily)
            ) {
                toolManager.abandon(channelId)
            }
        }
        // Always succeeds, whether or not any channels were abandoned.
        return Result.success(Unit)
    }
}
