package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.time.withTimeoutOrNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {
  private class ChannelStateWithId(val id: ChannelId, val state: ChannelState)

  private fun executeChangeIdeUpdateQuality(update: TbeAccessCommand.ChangeIdeUpdateQuality): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(update.id) ?: return TbeAccessCommandResult.Failed("can't find ${update.id}")
    toolManager.changeChannelSettings(channelInfo.id) {
      // True adds the channel id to the overrides and false removes it.
      if (update.value) {
        it.copy(channelsToOverride = it.channelsToOverride + update.channelId)
      }
      else {
        it.copy(channelsToOverride = it.channelsToOverride - update.channelId)
      }
    }
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeCheckIfDowngradeAvailable(id: IdeId): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(id)
    val channelState = toolManager.state[channelInfo?.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    // Suspends, with no timeout, until an Idle state is seen; an already idle channel returns at
    // once.
    val channelIdle = channelState.filterIsInstance<ChannelState.Idle>().first()
    if (channelIdle.changeOptions.downgrade != null) {
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("no downgrade for $id")
    }
  }

  private suspend fun executeDowngrade(id: IdeId): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("no downgrade for $id")
    // The downgrade target is read before downgrading, so the resulting build can be checked
    // against it.
    val downgrade = channelInfo.state.changeOptions?.downgrade ?: return TbeAccessCommandResult.Failed("no downgrade for $id")
    val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    val deferredIdleStateFlow = CompletableDeferred<ChannelState.Idle>()

    coroutineScope {
      // Starting undispatched subscribes to the state flow before downgrade() runs, so an Idle
      // emitted right after the downgrade is not missed.
      launch(start = CoroutineStart.UNDISPATCHED) {
        channelState
          .filterIsInstance<ChannelState.Idle>()
          .drop(1) // skip the initial Idle state
          .first()
          .let(deferredIdleStateFlow::complete)
      }
      toolManager.downgrade(channelInfo.id)
    }

    val idleStateFlow: ChannelState.Idle? = withTimeoutOrNull(2.minutes.toJavaDuration()) {
      deferredIdleStateFlow.await()
    }
    if (idleStateFlow == null) return TbeAccessCommandResult.Failed("Timed out waiting for Idle after downgrade")
    // Success only if the build of the new Idle state equals the target build read before the
    // downgrade.
    if (idleStateFlow.tool.buildNumber == downgrade.build.build.id) {
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("Can't downgrade $id.")
    }
  }

  private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
    Logger.info("Checking for updates ...")
    applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST(null))
    // Leading InProgress statuses are skipped, and ScheduledInBackground is ignored, so the first
    // remaining status is taken as the refresh result.
    val refreshStatus =
      applicationsRefresher
                          .status
                          .dropWhile { it is ApplicationsRefreshStatus.InProgress }
                          .filter { it !is ApplicationsRefreshStatus.ScheduledInBackground }
                          .first()
    Logger.info("Check for updates is completed")

    // Any result other than FinishedSuccessfully counts as failure.
    if (refreshStatus is ApplicationsRefreshStatus.FinishedSuccessfully) {
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("Refresh has failed.")
    }
  }

  private suspend fun executeResetSettings(id: IdeId): TbeAccessCommandResult {
    val channelInfo = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("can't find $id")
    toolManager.resetSettings(channelInfo.id)
    val channelState = toolManager.state[channelInfo.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    // The result is discarded; this only suspends, with no timeout, until the channel leaves
    // Drafting and reaches Idle.
    channelState
      .dropWhile { it is ChannelState.Drafting }
      .filter { it is ChannelState.Idle }
      .first()
    return TbeAccessCommandResult.Ok
  }
}
