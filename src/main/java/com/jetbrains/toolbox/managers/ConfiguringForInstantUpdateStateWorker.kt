/*
 * Handles the ConfiguringForInstantUpdate channel state by running the update configurators,
 * lowest priority value first, over the updated tool instance and reporting a Completed event.
 * Each configurator receives the previous configurator's output plus the pre-update instance
 * derived from the state. A failing configurator is logged and skipped, so the chain keeps its
 * last good result. Hidden tools skip OsIntegration configurators.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class ConfiguringForInstantUpdateStateWorker(
  configurators: List<ToolUpdateConfigurator>
) : ChannelStateWorker<ChannelState.ConfiguringForInstantUpdate> {

  override val state: KClass<ChannelState.ConfiguringForInstantUpdate>
    get() = ChannelState.ConfiguringForInstantUpdate::class

  /**
   * This is sorted once at construction, and because sortedBy is stable, equal priorities keep
   * their list order.
   */
  private val configurators = configurators.sortedBy { it.priority }

  override suspend fun handle(state: ChannelState.ConfiguringForInstantUpdate): ChannelEvent {
    val initialToolInstance = state.updatedToolInstance // The initial state is the updated tool instance
    val previousToolInstance = state.toToolInstance()

    /**
     * No need to update the OSIntegration for hidden tools
     * */
    val configuratorsToProcess = if (state.tool.hidden) {
      configurators.filter { it !is OsIntegration }
    } else configurators

    val latestToolInstance = configuratorsToProcess.fold(initialToolInstance) { accumulator, configurator ->
      try {
        configurator.configureAfterUpdate(accumulator, previousToolInstance)
      } catch (e: Exception) {
        // If the coroutine was cancelled, this rethrows, so cancellation is not logged and
        // swallowed like a configurator failure.
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Failed to apply configurator ${configurator.javaClass.simpleName} to the tool in ${accumulator.channel.installationDirectory}")
        accumulator
      }
    }

    return ChannelEvent.Completed(latestToolInstance.channel, latestToolInstance.tool)
  }

}
