/*
 * Resets a tool's settings by passing a tool instance through each reset handler in ascending
 * priority order. Each handler receives the instance the previous one returned. A handler that
 * throws is logged and skipped, and the instance it was given carries on. The channel always ends
 * as Completed, with the channel and tool of the final instance.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ResettingSettingsStateWorker(handlers: List<ResetToolSettingsHandler>) :
    ChannelStateWorker<ChannelState.ResettingSettings> {
    override val state = ChannelState.ResettingSettings::class

    /**
     * The list is sorted once at construction, and sortedBy is stable, so handlers with equal
     * priority keep their list order.
     */
    private val handlers = handlers.sortedBy { it.priority }

    override suspend fun handle(state: ChannelState.ResettingSettings): ChannelEvent {
        Logger.debug("Reset settings of '${state.channel.installationDirectory}'")
        val result = handlers.fold(state.toToolInstance()) { tool, handler ->
            try {
                handler.resetSettings(tool)
            } catch (e: Exception) {
                // If the coroutine was cancelled, this throws the cancellation instead of logging
                // it as a handler failure.
                currentCoroutineContext().ensureActive()
                Logger.error(
                    e,
                    "Failed to reset settings of tool='${state.channel.installationDirectory}' with ${handler::class.simpleName}"
                )
                tool
            }
        }

        return ChannelEvent.Completed(result.channel, result.tool)
    }
}
