/*
 * Tracks the live status of each installed IDE channel by polling that IDE's local server, and can
 * ask one IDE to exit. Every time the tool model emits, each channel gets a fresh nullable
 * MutableStateFlow. A channel qualifies for polling only if it holds an installed tool that has an
 * IntelliJ extension and a build number at or above the minimum. These flows are combined into one
 * map, shared lazily in the given scope, that leaves out channels with no status. shutdown reads
 * the current model and posts the exit request in a new coroutine.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.IntelliJStatusJson
import com.jetbrains.toolbox.tools.model.IntelliJStatusManager
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IntelliJStatusManagerImpl(
    private val scope: CoroutineScope,
    private val toolManager: ToolManager,
    private val intelliJResponseManager: IntelliJResponseManager,
) : IntelliJStatusManager {

    /**
     * mapLatest cancels the previous block's context when the model emits again, so the loops
     * launched with that context are cancelled and replaced.
     */
    override val ideStatusesPerChannel: StateFlow<Map<ChannelId, IntelliJStatusJson>> = toolManager.model.mapLatest { toolsModel ->
        toolsModel.mapValues { channel ->
            val state = channel.value
            if (
                state is ChannelState.HoldsInstalledTool &&
                state.tool.intellijExtension != null &&
                state.tool.buildNumber >= IntelliJStatusManager.minimumSupportedIdeForStatus
            ) {
                // Starts at null, so the channel stays out of the combined map until the first
                // status arrives.
                MutableStateFlow<IntelliJStatusJson?>(null).apply {
                    // Polling runs in the mapLatest context, so it stops when the model changes
                    scope.launch(currentCoroutineContext()) {
                        while (true) {
                            val response = intelliJResponseManager.getDataFromIntelliJServer(state.toToolInstance(), "status")
                            // A missing response or status sets null, which drops the channel from
                            // the map until a later poll succeeds.
                            value = response?.ideStatus
                            delay(5.seconds)
                        }
                    }
                }
            } else {
                MutableStateFlow<IntelliJStatusJson?>(null)
            }
        }
    }.flatMapLatest { channelsFlowsMap ->
        if (channelsFlowsMap.isEmpty()) return@flatMapLatest flowOf(emptyMap<ChannelId, IntelliJStatusJson>())
        // Example: channel A has a status and channel B still holds null, so the result is the map
        // {A: status}. The empty case is handled first so an empty map is still emitted.
        combine(
            channelsFlowsMap.map { (key, value) -> value.mapLatest { key to it } }
        ) { channelsArray ->
            channelsArray.mapNotNull { (key, value) ->
                if (value != null) key to value else null
            }.toMap()
        }
    }.stateIn(scope, SharingStarted.Lazily, emptyMap())

    override fun shutdown(channelId: ChannelId) {
        // Channels missing from the model, or with no tool instance, are ignored silently.
        val toolInstance = toolManager.model.value[channelId]?.toToolInstanceOrNull()
        toolInstance?.let {
            scope.launch {
                try {
                    val notification = IntelliJApiNotification(BuildNumber.ZERO, "")
                    intelliJResponseManager.postNotificationToIntelliJServer(toolInstance, "exit", notification)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation is not logged as a send failure.
                    throw e
                } catch (t: Throwable) {
                    Logger.error(t, "Can't send IDE shutdown message to $channelId")
                }
            }
        }
    }
}
