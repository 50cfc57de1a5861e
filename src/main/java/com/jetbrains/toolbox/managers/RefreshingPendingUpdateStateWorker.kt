/*
 * Handles a channel waiting on a pending update by recomputing its change options and choosing
 * between Refreshed and Completed. The abstract calculator supplies fresh options. If it throws
 * anything but cancellation, the options already stored on the state are reused, so the build
 * comparison still runs.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
abstract class RefreshingPendingUpdateStateWorker<T : ChannelState.RefreshingPendingUpdate>(override val state: KClass<T>) :
    ChannelStateWorker<T> {
    protected abstract val changeOptionsCalculator: ChangeOptionsCalculator

    override suspend fun handle(state: T): ChannelEvent = try {
        state
            .let { it.toToolInstance() }
            .let { changeOptionsCalculator.calculateOptions(it) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the generic fallback below does not swallow it.
        throw e
    } catch (e: Exception) {
        Logger.error(e, "Failed to compute update for ${state.tool}")
        state.changeOptions
    }.let { options ->
        val updateBuildNumber = options.update?.build?.build?.id
        val currentBuildNumber = state.build.build.id
        // Refreshed is chosen only when the offered build id is strictly greater than the current
        // one, for example an update of 241 over a current 233. An equal, lower or missing id
        // completes the channel.
        if (updateBuildNumber != null && updateBuildNumber > currentBuildNumber) {
            ChannelEvent.Refreshed(state.toToolInstance(), options)
        } else {
            ChannelEvent.Completed(state.channel, state.tool)
        }
    }
}
