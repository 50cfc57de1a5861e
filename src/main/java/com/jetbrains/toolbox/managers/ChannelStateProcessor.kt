package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

internal class ChannelStateProcessor(
    private val manager: ToolManagerImpl,
    private val channelId: ChannelId,
    private val channelScope: CoroutineScope,
    private val stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
) {

    suspend fun handle(
        state: State
    ) {
        Logger.debug { "$channelId: ${state::class.simpleName}" }

        if (state is ChannelState.Terminal) {
            // A terminal channel is cleaned up and its scope cancelled before the last work step runs
            try {
                try {
                    manager.channelFileHelper.remove(channelId)

                    if (state is ChannelState) {
                        manager.localToolPathManager.removePathToScan(state.channel.installationDirectory)
                    }

                    manager._channelState.update { it.minus(channelId) }
                    manager.removedChannelIds.put(channelId, Unit)
                } catch (e: Exception) {
                    // Rethrows if this coroutine was cancelled; otherwise the cleanup failure is
                    // only logged.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to process terminal state $state of channel $channelId")
                }
            } finally {
                // Runs even when cleanup throws, so the channel scope is always cancelled.
                channelScope.cancel()
            }
        }

        val event = manager.channelStateWorkers.work(state)

        // Lets other coroutines run and throws here if this one was cancelled meanwhile.
        yield()

        if (event != null) {

            // Checked again so a cancelled coroutine never passes the event to the state machine.
            currentCoroutineContext().ensureActive()

            try {
                // Applied only while the machine still holds this very state: a newer one refuses the stale answer. An
                // install's answer lands on the Installing the machine holds, which a changed tool instance may have replaced.
                if (state is ChannelState.Installing) stateMachine.process(event) else stateMachine.process(event, state)
            } catch (e: IllegalStateException) {
                Logger.info("Cannot process $event: ${e.message}, state has likely advanced already")
            } catch (e: Exception) {
                Logger.warn(e, "Cannot process $event: ${e.message}")
            }
        }
    }
}
