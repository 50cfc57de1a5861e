/*
 * Immutable values that carry one tool's offered versions to the UI. ToolVersionsUiState pairs the
 * tool name with a list of ToolVersionUiState rows, and neither type computes anything.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDateTime

/**
 * The versions of one tool that the feed offers, newest release first.
 */
data class ToolVersionsUiState(val toolName: String, val availableVersions: List<ToolVersionUiState>)

/**
 * One row per offered build. The status text flow and the progress view model are nullable, so a
 * view that reads them must handle their absence.
 */
data class ToolVersionUiState(
    val toolId: ToolId,
    val toolName: String,
    val version: String,
    val buildReleased: LocalDateTime?,
    val buildNumber: BuildNumber,
    val distributionId: DistributionId,
    val isStableVersion: Boolean,
    val isInstalled: Boolean,
    val canBeInstalled: Boolean,
    val isWhatsNewAvailable: Boolean,
    val channelId: ChannelId?,
    val displayFullStatusFlow: StateFlow<String>?,
    val actionProgressViewModel: ActionProgressViewModel?,
)
