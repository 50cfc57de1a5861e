package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

/**
 * Runs the configurators over a freshly installed or updated tool, highest priority first, each on
 * the result of the one before; one that fails is logged and skipped. Hidden tools get no OS
 * integration.
 */
abstract class ConfiguringStateWorker<S : ChannelState.HoldsInstalledTool, C : ToolConfigurator>(
  override val state: KClass<S>,
  configurators: List<C>,
) : ChannelStateWorker<S> {
  private val configurators = configurators.sortedBy { it.priority }

  abstract suspend fun apply(state: S, configurator: C, tool: ToolInstance): ToolInstance

  override suspend fun handle(state: S): ChannelEvent {
    val toProcess = if (state.tool.hidden) configurators.filter { it !is OsIntegration } else configurators
    val configured = toProcess.fold(state.toToolInstance()) { accumulator, configurator ->
      try {
        apply(state, configurator, accumulator)
      } catch (e: Exception) {
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Failed to apply configurator ${configurator.javaClass.simpleName} to the tool in ${accumulator.channel.installationDirectory}")
        accumulator
      }
    }
    return ChannelEvent.Installed(configured)
  }
}
