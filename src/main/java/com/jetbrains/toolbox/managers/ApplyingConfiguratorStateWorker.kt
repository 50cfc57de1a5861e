/*
 * Handles the applying-configurator channel state by running the state's configurator on a tool
 * instance built from that state. The outcome becomes a channel event: Completed carries the
 * reconfigured channel and tool, and Failed is returned after logging when reconfiguration throws.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Applies the configurator of a tool in the [ChannelState.ApplyingConfigurator] state.
 */
@VisibleForTesting
public class ApplyingConfiguratorStateWorker : ChannelStateWorker<ChannelState.ApplyingConfigurator> {
  /**
   * The state class this worker handles.
   */
  override val state: KClass<ChannelState.ApplyingConfigurator> = ChannelState.ApplyingConfigurator::class

  override suspend fun handle(state: ChannelState.ApplyingConfigurator): ChannelEvent {
    try {
      val updatedTool = state.configurator.reconfigure(state.toToolInstance())
      return ChannelEvent.Completed(updatedTool.channel, updatedTool.tool)
    } catch (e: Exception) {
      // The catch also takes CancellationException, so ensureActive rethrows when the coroutine
      // was cancelled; this keeps a cancellation from being logged and reported as Failed.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to apply configurator ${state.configurator::class.simpleName} for ${displayNameWithVersion(state.channel, state.tool)}")
      return ChannelEvent.Failed()
    }
  }
}
