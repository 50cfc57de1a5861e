package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.QueryResult
import kotlin.time.Clock
import okio.FileSystem

/**
 * Works out what a refresh offers a channel: the newest available build its update filter admits
 * (none where the environment forbids updates; a skipped build is named but not offered), as
 * patches when they lead from the installed build to it and patches are allowed, a roll back to
 * the last older build in its history, and whether the update can be applied now (a failed update
 * waits out its postponement, a read-only directory stops it).
 */
class ChangeOptionsCalculator(
    private val availableToolsFacade: AvailableToolsFacade,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val allowPatches: () -> Boolean,
    private val clock: Clock,
    private val fileSystem: FileSystem,
) {
    suspend fun calculateOptions(toolInstance: ToolInstance): ChangeOptions {
        val (channel, tool) = toolInstance
        val filter = channel.updateFilter
        val builds = when (val result = availableToolsFacade.builds.queryBuilds(BuildPredicate.ByToolId(tool.toolId), AvailableToolsVersion.Current)) {
            is QueryResult.Found -> result.data
            else -> emptyList()
        }
        val newer = builds.filter { filter.versionFilter(it.version) && it.build.id > tool.buildNumber }.sortedDescending()
        val skipped = newer.firstOrNull()?.takeIf { it.build.id in filter.skipped }
        val target = newer.firstOrNull { it.build.id !in filter.skipped }?.takeIf { isToolUpdateAllowed(environmentDescriptorProvider) }
        val downgrade = channel.history.toolBuilds.firstOrNull { it.build.id < tool.buildNumber }?.let { ToolUpdate.Full(it) }
        val failedUpdate = filter.failedUpdate?.takeIf { it.buildNumber == target?.build?.id }
        val status = when {
            target == null -> ChangeOptions.Status.Ok
            !tool.canBeUpdatedEvenIfNotWritable && !fileSystem.isWritable(channel.installationDirectory) -> ChangeOptions.Status.DirectoryIsNotWritable
            failedUpdate?.shouldPostponeUntil?.let { it.epochSeconds > clock.now().epochSeconds } == true -> ChangeOptions.Status.Postponed
            else -> ChangeOptions.Status.Ok
        }
        return ChangeOptions(
            update = target?.let { toUpdate(toolInstance, it) },
            skippedUpdate = skipped?.let { ToolUpdate.Full(it) },
            downgrade = downgrade,
            status = status,
            failedUpdate = failedUpdate,
        )
    }

    private suspend fun toUpdate(toolInstance: ToolInstance, target: ToolBuild): ToolUpdate {
        if (!allowPatches()) return ToolUpdate.Full(target)
        val from = toolInstance.tool.buildNumber
        val patches = when (val result = availableToolsFacade.tools.queryPatches(toolInstance.tool.toolId, from, target.build.id, AvailableToolsVersion.Current)) {
            is QueryResult.Found -> result.data
            else -> emptyList()
        }
        return patchChain(patches, from, target)?.let { ToolUpdate.Patches(target, it) } ?: ToolUpdate.Full(target)
    }

    /** The patches that lead step by step from [from] to [target], or null when they don't. */
    private fun patchChain(patches: List<ToolPatch>, from: com.jetbrains.toolbox.platform.build.number.BuildNumber, target: ToolBuild): List<ToolPatch>? {
        val chain = ArrayList<ToolPatch>()
        var current = from
        while (current != target.build.id) {
            val next = patches.firstOrNull { it.buildNumberFrom == current && it.buildNumberTo <= target.build.id && it.buildNumberTo > current } ?: return null
            chain += next
            current = next.buildNumberTo
        }
        return chain.ifEmpty { null }
    }
}
