/*
 * Installs the client-side counterpart matching a remote host IDE, reports its installation
 * progress, and forwards IDE connection requests. prepareClient turns the host version into a
 * counterpart and asks the counterpart manager to install it. If an install is running, it follows
 * that tool's state flow and pushes per-channel progress into ProgressHolder until the tool
 * becomes idle or terminal. A collector launched at construction reads each environment id from
 * ProgressHolder.updates and passes that environment's installing flag and averaged progress to
 * the aggregator.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.tools.ToolHint
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequest
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class ClientHelperImpl(
  private val providerId: DevEnvironmentProviderId,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val toolStateManager: ToolStateManager,
  private val ideConnectionRequestHandler: IdeConnectionRequestHandler,
  private val clientProgressAggregator: ClientProgressAggregator,
  private val clientProgressUpdatePeriod: Duration = 200.milliseconds,
  private val coroutineScope: CoroutineScope,
) : ClientHelper {
  /**
   * Holds installation progress for each [DevEnvironmentId].
   */
  private val progressHolder = ProgressHolder()

  init {
    // Runs for the lifetime of the scope; the 1024-entry replay buffer on updates keeps ids pushed
    // before this collector subscribes from being lost.
    coroutineScope.launch {
      progressHolder.updates.collect { id ->
        clientProgressAggregator.update(id, progressHolder.hasInstallingClients(id), progressHolder.getProgress(id))
      }
    }
  }

  override suspend fun prepareClient(environmentId: String, hostIdeVersion: String) {
    val counterpart = convertIdeVersion(hostIdeVersion)
    // A null result from install means there is nothing to track, so the method returns without
    // touching progress.
    val (isInstalling, channelId) = toolCounterpartManager.install(tool = counterpart) ?: return
    if (isInstalling) {
      val devEnvironmentId = DevEnvironmentId(providerId = providerId, environmentId = environmentId)

      // Suspends until the tool is idle or terminal, so prepareClient only returns after an active
      // install settles.
      trackInstallationProgress(devEnvironmentId, channelId)
    }
  }

  /**
   * For example "IU-233.1234" yields the build number "233.1234"; a version without a dash has no
   * second part to index.
   */
  private fun convertIdeVersion(version: String): ToolCounterpart {
    // The host IDE version is "<prefix>-<build number>"; only the build number is used
    return ToolCounterpart.IntelliJToolCounterpart.create(BuildNumber(version.split("-", limit = 2)[1]))
  }

  private suspend fun trackInstallationProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId) {
    toolStateManager.getInstalledTool(channelId)
      .map { it?.state }
      // Keeps tracking while the tool is neither idle nor terminal; an unknown state keeps waiting
      .takeWhile { toolState ->
        if (toolState == null) return@takeWhile true
        when (toolState) {
          is ToolDescription.State.Updating -> {
            // A null progressState still records the channel with unknown progress, so the
            // environment counts as installing.
            val progress = toolState.progressState
            if (progress == null) {
              progressHolder.pushProgress(devEnvironmentId, channelId, progress = null)
            } else {
              // A separate coroutine is launched for each Updating state seen, so takeWhile is not
              // blocked while progress values stream.
              coroutineScope.launch {
                // collectLatest restarts the inner value collection whenever the finished flag
                // changes; once finished, null progress is pushed and this launched coroutine is
                // cancelled.
                progress.state.map { it?.isFinished == true }.collectLatest {
                  if (it) {
                    progressHolder.pushProgress(devEnvironmentId, channelId, progress = null)
                    cancel()
                  }
                  // Limits progress pushes to at most one per period unless the period is zero.
                  progress.value.safeSample(period = clientProgressUpdatePeriod)
                    .collectLatest { value -> progressHolder.pushProgress(devEnvironmentId, channelId, value) }
                }
              }
            }
          }
          else -> progressHolder.pushProgress(devEnvironmentId, channelId, progress = null)
        }
        // Returning false ends takeWhile, which completes collect and lets the progress be wiped.
        !toolState.isIdle() && !toolState.isTerminal()
      }
      .collect()

    // Removes only this channel's entry, so other installs for the same environment keep their
    // progress.
    progressHolder.wipeProgress(devEnvironmentId, channelId)
  }

  /**
   * Returns before the request is registered; a null version hint becomes ToolHint.any.
   */
  override fun connectToIde(environmentId: String, ideVersionHint: String?, projectPathHint: String?) {
    val devEnvironmentId = DevEnvironmentId(providerId = providerId, environmentId = environmentId)
    coroutineScope.launch {
      ideConnectionRequestHandler.registerIdeConnectionRequest(
        IdeConnectionRequest(environmentId = devEnvironmentId, toolHint = ideVersionHint?.let(::ToolHint) ?: ToolHint.any, projectPathHint = projectPathHint)
      )
    }
  }

  internal fun <T> Flow<T>.safeSample(period: Duration): Flow<T> {
    // A zero period skips sampling, since sample rejects a non-positive period.
    return if (period != Duration.ZERO) sample(period) else this
  }

  /**
   * Key / value storage of client progresses for each environment, backed by [ConcurrentHashMap].
   * Every change is announced through [updates].
   *
   * Uses [EnvironmentState] to store state for each environment.
   */
  internal class ProgressHolder {
    private val progresses = ConcurrentHashMap<DevEnvironmentId, EnvironmentState>()

    /**
     * New subscribers receive up to the last 1024 ids; emit only suspends if a subscriber falls
     * that far behind.
     */
    private val _updates = MutableSharedFlow<DevEnvironmentId>(replay = 1024)
    val updates: SharedFlow<DevEnvironmentId> = _updates

    fun hasInstallingClients(devEnvironmentId: DevEnvironmentId): Boolean {
      // True while any channel entry exists, even if all its progress values are null.
      return progresses[devEnvironmentId]?.hasProgress() ?: false
    }

    fun getProgress(devEnvironmentId: DevEnvironmentId): Float? {
      return progresses[devEnvironmentId]?.totalProgress
    }

    suspend fun pushProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId, progress: Float?) {
      // compute swaps the immutable state atomically per key, so concurrent pushes for different
      // channels of one environment are not lost.
      progresses.compute(devEnvironmentId) { _, state ->
        state?.withProgress(channelId, progress) ?: EnvironmentState(channelId, progress)
      }
      _updates.emit(devEnvironmentId)
    }

    suspend fun wipeProgress(devEnvironmentId: DevEnvironmentId, channelId: ChannelId) {
      // An existing entry is kept even when its map becomes empty; hasInstallingClients then
      // reports false.
      progresses.compute(devEnvironmentId) { _, state -> state?.without(channelId) }
      _updates.emit(devEnvironmentId)
    }

    /**
     * @param progresses [Map] of progresses for each [ChannelId] used for holding data. `null` values represent unknown progresses.
     * @param minProgress Minimum range of progress to prevent "return-to-the-past" effect.
     */
    private data class EnvironmentState(
      val progresses: Map<ChannelId, Float?>,
      val minProgress: Float = 0f,
    ) {
      constructor(channelId: ChannelId, value: Float?) :
        this(mapOf(channelId to value))

      /**
       * Computed once per immutable instance; for {A: 0.2, B: 0.6, C: null} the average is 0.4,
       * raised to 0.5 if minProgress is 0.5.
       */
      val totalProgress: Float? by lazy {
        val progressValues = progresses.values.filterNotNull()
        if (progressValues.isEmpty()) null else progressValues.average().toFloat().coerceAtLeast(minProgress)
      }

      fun hasProgress(): Boolean = progresses.isNotEmpty()

      fun withProgress(channelId: ChannelId, progress: Float?): EnvironmentState {
        val map = progresses + (channelId to progress)
        // The previous total becomes the floor: with A at 0.5 and new channel B at 0.0, the
        // average 0.25 is shown as 0.5.
        return copy(progresses = map, minProgress = totalProgress ?: 0f)
      }

      fun without(channelId: ChannelId): EnvironmentState {
        val newProgresses = progresses - channelId
        // The floor is kept while channels remain and reset to zero once none are left.
        return copy(newProgresses, minProgress = if (newProgresses.isEmpty()) 0f else minProgress)
      }
    }
  }
}
