/*
 * Adapts a flow of leftover-tool DTO lists into view states. Each emitted list is mapped element
 * by element into ToolWithInfo entries, with the total size wrapped in FileSize, and the whole
 * result is forwarded to the wrapped collector as one LeftoverIDEDirectoriesViewState.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.remote

import com.jetbrains.toolbox.agent.network.mappers.DtoMappers
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.flow.FlowCollector

class LeftoverToolsMapCollector(private val collector: FlowCollector<LeftoverIDEDirectoriesViewState>) :
    FlowCollector<List<LeftoverToolWithInfoDto>> {
    override suspend fun emit(value: List<LeftoverToolWithInfoDto>) {
        val convertedValue = value.map { leftoverToolWithInfo ->
            LeftoverIDEDirectoriesViewState.ToolWithInfo(
                DtoMappers.toLeftoverTool(leftoverToolWithInfo.tool),
                leftoverToolWithInfo.paths, FileSize(leftoverToolWithInfo.totalSize),
                leftoverToolWithInfo.lastModifiedAt
            )
        }

        // An empty input list still produces an emission, carrying an empty list.
        collector.emit(LeftoverIDEDirectoriesViewState(null, convertedValue))
    }
}
