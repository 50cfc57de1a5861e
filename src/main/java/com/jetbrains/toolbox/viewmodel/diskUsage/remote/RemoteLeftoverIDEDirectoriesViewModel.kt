package com.jetbrains.toolbox.viewmodel.diskUsage.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okio.Path

/**
 * The leftover directories on a remote environment as its agent reports them; the agent cleans them, in
 * [environmentScope], and the state is published in the page's scope.
 */
class RemoteLeftoverIDEDirectoriesViewModel(
    private val diskUsageService: DiskUsageService,
    private val environmentScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope,
) : LeftoverIDEDirectoriesViewModel {
    override val state: StateFlow<LeftoverIDEDirectoriesViewState?> =
        flow { diskUsageService.leftoverTools().collect(LeftoverToolsMapCollector(this)) }
            .stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)

    override fun cleanLeftoverDirectories(tool: LeftoverTool, generator: FusEnums.UIGenerator) = clean(listOf(tool))

    override fun cleanAllLeftoverDirectories(generator: FusEnums.UIGenerator) =
        clean(state.value?.tools.orEmpty().map { it.tool })

    /** The directories are on the remote machine (the state has no file manager name), so there is nothing to open. */
    override fun openInFileManager(path: Path) = Unit

    private fun clean(tools: List<LeftoverTool>) {
        environmentScope.launch {
            diskUsageService.cleanLeftovers(tools.map { LeftoverToolDto(it.toolId.value, it.name, it.version) })
        }
    }
}
