/*
 * Handles the CancellingPendingUpdate state by recursively deleting the pending update directory
 * and then completing the channel.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.reflect.KClass
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class CancellingPendingUpdateStateWorker(
    private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.CancellingPendingUpdate> {
    override val state: KClass<ChannelState.CancellingPendingUpdate>
        get() = ChannelState.CancellingPendingUpdate::class

    override suspend fun handle(state: ChannelState.CancellingPendingUpdate): ChannelEvent {
        // A failed deletion is only logged, and Completed with the state's channel and tool is
        // returned either way.
        try {
            fileSystem.deleteRecursively(state.directory)
        } catch (e: Exception) {
            Logger.error(e, "Cannot remove ${state.directory}")
        }

        return ChannelEvent.Completed(state.channel, state.tool)
    }

}
