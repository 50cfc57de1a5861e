package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableVersions.Version
import kotlinx.coroutines.flow.firstOrNull

/**
 * Returns the first available [Version] matching [versionName]/[qualityName], emitted by the
 * agent, according to `getAvailableVersions`.
 */
internal suspend fun findInstallVersion(
    toolService: ToolManipulationService,
    ideId: String,
    versionName: String?,
    qualityName: String?,
): Version? =
    RemoteDevCommandExecutorVersionFlow(
        toolService.getAvailableVersions(ToolId(ideId)),
        versionName,
        qualityName,
    ).firstOrNull()
