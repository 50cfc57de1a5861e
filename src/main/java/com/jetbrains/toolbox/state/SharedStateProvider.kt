/*
 * Keeps a pretty-printed JSON state file on disk in step with the installed tools. At construction
 * a coroutine collects the ordered channel list and turns each emission into a ToolboxState. Each
 * state is enriched with product codes and activation hosts from the available-tools query. A
 * state equal to the previous one is skipped, and every other state is written to stateFile.
 */
package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.state.model.Tool
import com.jetbrains.toolbox.state.model.ToolboxState
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class SharedStateProvider(
    private val toolManager: ToolManager,
    private val availableToolsFacade: AvailableToolsFacade,
    private val settingsManager: SettingsManager,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
    private val stateFile: Path,
) {
    /**
     * encodeDefaults keeps fields that still hold their default values in the file; prettyPrint
     * gives indented output.
     */
    private val json = Json {
        encodeDefaults = true
        prettyPrint = true
    }

    /**
     * distinctUntilChanged compares consecutive states with equals, so an unchanged rebuild does
     * not rewrite the file; the collection lives as long as coroutineScope.
     */
    init {
        coroutineScope.launch {
            toolManager.getOrderedTools(settingsManager)
                .map { createState(it) }
                .distinctUntilChanged()
                .collectLatest { writeState(it) }
        }
    }

    /**
     * Builds the snapshot from ordered channel pairs; a null tools query becomes an empty map, so
     * every lookup below falls back to its default.
     */
    private suspend fun createState(tools: List<Pair<ChannelId, ChannelState>>): ToolboxState {
        val availableTools = availableToolsFacade.tools.queryToolsInfoOrNull(ToolPredicate.All).orEmpty()
            .associateBy { it.toolId }

        // Only the first activation host is kept, and it becomes the launcherId.
        val activationHosts = availableTools.mapValues { it.value.activation?.hosts?.firstOrNull() }
        val productCodes = availableTools.mapValues { it.value.intelliJProperties?.productCode }

        val toolBoxBuild = Build.buildNumber.value
        val stateTools = tools.mapNotNull { (channelIdKey, status) ->
            val channelId = channelIdKey.value
            val tool = status.tool

            // Channels with no tool or a non-installed tool are dropped; the remaining tools keep
            // their order.
            if (tool == null || tool !is InstalledTool) return@mapNotNull null

            val toolId = tool.toolId

            Tool(
                channelId = channelId,
                id = toolId.value,
                productCode = productCodes[toolId]?.code,
                launcherId = (activationHosts[toolId] ?: toolId.value.lowercase()),
                name = status.channel.displayNameWithoutVersion(tool),
                version = tool.versionName,
                toolboxBuild = tool.buildNumber.value,
                path = status.channel.installationDirectory.toString(),
                launchCommand = (status as? ChannelState.HoldsInstalledTool)?.launchCommand?.toString().orEmpty()
            )
        }

        return ToolboxState(
            1,
            toolBoxBuild,
            tools = stateTools
        )
    }

    private fun writeState(toolboxState: ToolboxState) {
        try {
            // The parent directory is created first so the sink can open the file; a path without
            // a parent skips this step.
            stateFile.parent?.let { fileSystem.createDirectories(it) }
            // use closes the buffered sink, which flushes it, even when encoding throws.
            fileSystem.sink(stateFile).buffer().use {
                json.encodeToBufferedSink(toolboxState, it)
            }
        } catch (exception: Exception) {
            Logger.error(exception, "Couldn't write state to $stateFile")
        }

    }
}
