/*
 * Turns a channel in the Refreshing state into a ChannelEvent. handle first checks a mutex-guarded
 * list of directory moves that is shared across calls, then checks that the installation directory
 * exists. It then computes change options and passes the tool instance through each refresh
 * handler in turn. A handler that moves the directory ends the pass early with ToolInstanceChanged
 * and records the move, so a later call still holding the old directory is redirected. A failing
 * handler is logged and skipped; any other failure yields the unchanged instance with no changes.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.sortedTopologically
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class RefreshStateWorker(
    handlers: List<ToolRefreshHandler>,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
    private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.Refreshing> {

    /**
     * Sorted once at construction, so every refresh runs the handlers in the same dependency
     * order.
     */
    private val handlers: List<ToolRefreshHandler> = handlers.sortedTopologically()
    /**
     * Pairs of (old, new) directories, added when a handler moves a tool and then read and pruned
     * by later handle calls under directoryChangedMutex.
     */
    private val directoryChanged: MutableList<Pair<Path, Path>> = mutableListOf()
    private val directoryChangedMutex: Mutex = Mutex()

    override val state: KClass<ChannelState.Refreshing> = ChannelState.Refreshing::class

    override suspend fun handle(state: ChannelState.Refreshing): ChannelEvent {
        val initial = state.toToolInstance()
        val installationDirectory = state.channel.installationDirectory
        // Directory moves recorded by earlier refreshes, as (old, new) pairs
        val newDirectory =
            directoryChangedMutex.withLock {
                // Once a channel already sits at the new directory, its move entry is dropped. For
                // example, after (/a, /b) is recorded, refreshing the channel at /b removes the
                // entry, while a state still at /a is first redirected to /b.
                directoryChanged.removeIf { (_, new) -> new == installationDirectory }

                directoryChanged.firstOrNull { (old, _) -> old == installationDirectory }?.second
            }

        if (newDirectory != null) {
            Logger.info("Tool directory changed from $installationDirectory to $newDirectory")
            return ChannelEvent.ToolInstanceChanged(
                initial.copy(channel = initial.channel.copy(installationDirectory = newDirectory))
            )
        }

        if (!fileSystem.exists(installationDirectory)) {
            Logger.warn("Tool directory `$installationDirectory` is missing. Removing the tool.")
            return ChannelEvent.DirectoryMissing
        }

        return try {
            // Options are computed from the state before any handler runs, and a throw here goes
            // to the outer catch.
            val options = changeOptionsCalculator.calculateOptions(state.toToolInstance())

            val handlers = if (state.tool.hidden) {
                handlers.filterNot { it is OsIntegration }
            } else this.handlers

            val refreshed =
                handlers.fold(initial) { toolInstance, handler ->
                    try {
                        // Each handler gets the previous handler's result.
                        val refreshedInstance = handler.onRefresh(toolInstance)
                        val newInstallationDirectory = refreshedInstance.channel.installationDirectory
                        // The return below exits handle itself, because fold is inline, so the
                        // remaining handlers never see the moved instance.
                        if (newInstallationDirectory != installationDirectory) {
                            directoryChangedMutex.withLock {
                                directoryChanged.add(installationDirectory to newInstallationDirectory)
                            }
                            Logger.info("Tool directory changed from $installationDirectory to $newInstallationDirectory. Restarting the refresh process.")
                            return ChannelEvent.ToolInstanceChanged(refreshedInstance)
                        }
                        refreshedInstance
                    } catch (e: Exception) {
                        // Rethrows if the coroutine was cancelled, so cancellation is not
                        // swallowed; otherwise the failing handler is skipped and the previous
                        // instance carries on.
                        currentCoroutineContext().ensureActive()
                        Logger.error(e, "Failed to execute ${handler::class.simpleName}")
                        toolInstance
                    }
                }

            ChannelEvent.Refreshed(refreshed, options)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to compute update for ${state.tool}")
            ChannelEvent.Refreshed(initial, ChangeOptions.noChanges)
        }
    }
}
