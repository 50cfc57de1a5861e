/*
 * Feeds a remote leftover-directories view model from a fake disk usage agent that lists two
 * leftover IDEs and records the tools it is asked to clean. The test waits for the first non-null
 * state. It checks the IDE names in agent order, the first IDE's total size and the second IDE's
 * two paths. It then cleans all leftovers and expects the agent to receive both tools.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.viewmodel.diskUsage.remote.RemoteLeftoverIDEDirectoriesViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RemoteLeftoverIDEDirectoriesViewModelTest {
    private val ideA = LeftoverToolDto("IDE-A", "IDE A", "2024.1")
    private val ideB = LeftoverToolDto("IDE-B", "IDE B", "2023.3")

    /**
     * Only leftoverTools returns data; disk usage is an empty flow, and the backup and cache
     * cleaners do nothing.
     */
    private class Agent(private val leftovers: List<LeftoverToolWithInfoDto>) : DiskUsageService {
        // Completed with the first list the view model asks to clean; a later call leaves it
        // unchanged, since complete on a finished deferred has no effect.
        val cleaned = CompletableDeferred<List<LeftoverToolDto>>()
        override fun diskUsage(): Flow<DiskUsageDto> = emptyFlow()
        override suspend fun cleanBackups() = Unit
        override suspend fun cleanDownloadCache() = Unit
        override fun leftoverTools(): Flow<List<LeftoverToolWithInfoDto>> = flowOf(leftovers)
        override suspend fun cleanLeftovers(tools: List<LeftoverToolDto>) { cleaned.complete(tools) }
    }

    @Test
    fun `the agent's leftovers are listed and cleaning all of them asks the agent to clean each`() = runBlocking {
        val agent = Agent(listOf(
            LeftoverToolWithInfoDto(ideA, listOf("/home/u/.config/IDE-A"), 2048, Instant.fromEpochSeconds(100)),
            LeftoverToolWithInfoDto(ideB, listOf("/home/u/.cache/IDE-B", "/home/u/.config/IDE-B"), 10, Instant.fromEpochSeconds(200)),
        ))
        val scope = CoroutineScope(Dispatchers.Default)
        val model = RemoteLeftoverIDEDirectoriesViewModel(agent, scope, scope)
        // The state is null until loaded, so the first non-null value is the loaded one; five
        // seconds bound the wait.
        val state = withTimeout(5000) { model.state.filterNotNull().first() }

        assertNull(state.fileManagerName)
        assertEquals(listOf("IDE A", "IDE B"), state.tools.map { it.tool.name })
        // The 2048 bytes given for IDE A come back as its total size.
        assertEquals(FileSize(2048), state.tools[0].totalSize)
        // IDE B was listed with a cache and a config directory, and both are kept.
        assertEquals(2, state.tools[1].paths.size)

        model.cleanAllLeftoverDirectories(FusEnums.UIGenerator.MOUSE)
        // Both tools arrive in one call, in listing order.
        assertEquals(listOf(ideA, ideB), withTimeout(5000) { agent.cleaned.await() })
        scope.cancel()
    }
}
