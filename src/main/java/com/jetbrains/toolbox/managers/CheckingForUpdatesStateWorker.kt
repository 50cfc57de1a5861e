/*
 * Handles the checking-for-updates state of a tool channel by refreshing the remote feed and
 * recomputing the change options for that tool. While the feed refreshes, a watcher waits for the
 * available-tools flow to emit, with a cap of one second. The options are then calculated again.
 * Any failure is logged, and the handler falls back to the options the state already holds, so a
 * Refreshed event is returned in every non-cancelled case.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class CheckingForUpdatesStateWorker(
    private val remoteApplicationsAccess: RemoteApplicationsAccess,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
    private val availableToolsFacade: AvailableToolsFacade,
) : ChannelStateWorker<ChannelState.CheckingForUpdates> {

    override val state: KClass<ChannelState.CheckingForUpdates>
        get() = ChannelState.CheckingForUpdates::class

    /**
     * Refreshes the remote feed and recalculates the change options for the tool.
     * Returns a Refreshed event with the new options if a different update was found,
     * otherwise with the options already held by the state.
     */
    override suspend fun handle(state: ChannelState.CheckingForUpdates): ChannelEvent {

        return withAppendedLogPrefix(state.channel.installationDirectory.toString()) {
            val tool = state.toToolInstance()

            try {
                val options = coroutineScope {
                    // Starting undispatched subscribes to the flow before updateRemoteFeed runs,
                    // so an emission caused by the refresh is not missed; drop(1) discards the
                    // first emission, so only a later one completes the watcher.
                    val nextUpdate = async(start = CoroutineStart.UNDISPATCHED) {
                        availableToolsFacade.observeToolsUpdated().drop(1).first()
                    }
                    try {
                        Logger.debug("Checking for new builds before installing the tool.")
                        remoteApplicationsAccess.updateRemoteFeed()

                        // give the available tools up to a second to pick up the refreshed feed
                        withTimeoutOrNull(1.seconds) { nextUpdate.await() }

                        changeOptionsCalculator.calculateOptions(tool)
                    } finally {
                        // Without this cancel, coroutineScope would wait for the watcher until the
                        // flow emitted again, possibly forever.
                        nextUpdate.cancel()
                    }
                }

                // Only the chosen update is compared; equal updates fall through to the
                // unchanged-options result below.
                if (options.update != state.changeOptions.update) {
                    Logger.info(
                        "New build found. ${options.getBuildId()} will be installed " +
                                "instead of ${state.changeOptions.getBuildId()}"
                    )
                    return@withAppendedLogPrefix ChannelEvent.Refreshed(tool, options)
                }
            } catch (ex: ResultException) {
                Logger.error("Failed to update remote feed: ${ex.message}")
            } catch (ex: Exception) {
                // Rethrows if this coroutine was cancelled, so cancellation is not logged and
                // swallowed as a feed failure.
                currentCoroutineContext().ensureActive()
                Logger.error(ex, "Failed to update remote feed")
            }

            Logger.debug("No updates found. Proceeding with the target build(${state.changeOptions.getBuildId()}).")
            return@withAppendedLogPrefix ChannelEvent.Refreshed(tool, state.changeOptions)
        }
    }

    /**
     * Yields null when any link in the chain is null, for example when there is no update.
     */
    private fun ChangeOptions.getBuildId() = this.update?.build?.build?.id?.value
}
