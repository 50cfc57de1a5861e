package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/*
Helper class to map the upstream flow to (ChannelId, ToolDescription) pairs for the given tool, version name and build number
 */
class InstalledToolPairFlow(
    private val flow: Flow<Map<ChannelId, ToolDescription>>,
    private val toolId: ToolId,
    private val versionName: String,
    private val buildNumber: BuildNumber,
) : Flow<Pair<ChannelId?, ToolDescription?>> {
    /**
     * Each collect starts a fresh upstream collection through a new InstalledToolPairCollector, so
     * no state is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Pair<ChannelId?, ToolDescription?>>) =
        flow.collect(InstalledToolPairCollector(collector, toolId, versionName, buildNumber))
}
