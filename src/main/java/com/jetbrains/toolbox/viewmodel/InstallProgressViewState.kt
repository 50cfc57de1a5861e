package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.flow.StateFlow

/**
 * What an install or update shows while it runs: the tool state's name and, while the files
 * download or unpack, their progress.
 */
data class InstallProgressViewState(val title: StateFlow<String>, val actionProgress: ActionProgressViewModel?)

/**
 * The footer of an installed tool's page while an update is on offer.
 */
data class ToolUpdateFooterViewState(
    val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState,
    val installProgress: InstallProgressViewState,
    val displayProgress: Boolean,
    val displaySkipButton: Boolean,
)
