package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.toToolInstance

import org.tinylog.kotlin.Logger

fun channelStateMachine(initial: State): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
  val builder = StateMachine.Builder<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(initial, ChannelEvent.MultiQueueable::class)

  builder.state<State.PrepareInstallation> { configurePrepareInstallation(this) }
  builder.state<State.PrepareInstallationWithoutFeed> { configurePrepareInstallationWithoutFeed(this) }
  builder.state<ChannelState.Idle> { configureIdle(this) }
  builder.state<ChannelState.CheckingForUpdates> { configureCheckingForUpdates(this) }
  builder.state<ChannelState.Refreshing> { configureRefreshing(this) }
  builder.state<ChannelState.Initial> { configureInitial(this) }
  builder.state<ChannelState.Recovering> { configureRecovering(this) }
  builder.state<ChannelState.Preinstalling> { configurePreinstalling(this) }
  builder.state<ChannelState.Downloading> { configureDownloading(this) }
  builder.state<ChannelState.Verifying> { configureVerifying(this) }
  builder.state<ChannelState.Unpacking> { configureUnpacking(this) }
  builder.state<ChannelState.BackupVerifying> { configureBackupVerifying(this) }
  builder.state<ChannelState.CheckingInstantUpdateEligibility> { configureCheckingInstantUpdateEligibility(this) }
  builder.state<ChannelState.PreparingForInstantUpdate> { configurePreparingForInstantUpdate(this) }
  builder.state<ChannelState.ConfiguringForInstantUpdate> { configureConfiguringForInstantUpdate(this) }
  builder.state<ChannelState.PendingInstantUpdate> { configurePendingInstantUpdate(this) }
  builder.state<ChannelState.PerformingInstantUpdate> { configurePerformingInstantUpdate(this) }
  builder.state<ChannelState.CancelingInstantUpdate> { configureCancelingInstantUpdate(this) }
  builder.state<ChannelState.Installing> { configureInstalling(this) }
  builder.state<ChannelState.SelfUpdate> { configureSelfUpdate(this) }
  builder.state<ChannelState.SelfUpdatePending> { configureSelfUpdatePending(this) }
  builder.state<ChannelState.RefreshingPendingSelfUpdate> { configureRefreshingPendingSelfUpdate(this) }
  builder.state<ChannelState.ConfiguringAfterInstall> { configureConfiguringAfterInstall(this) }
  builder.state<ChannelState.ConfiguringAfterUpdate> { configureConfiguringAfterUpdate(this) }
  builder.state<ChannelState.UpdatePending> { configureUpdatePending(this) }
  builder.state<ChannelState.RefreshingPendingToolUpdate> { configureRefreshingPendingToolUpdate(this) }
  builder.state<ChannelState.CancellingPendingUpdate> { configureCancellingPendingUpdate(this) }
  builder.state<ChannelState.PatchDownloading> { configurePatchDownloading(this) }
  builder.state<ChannelState.PatchVerifying> { configurePatchVerifying(this) }
  builder.state<ChannelState.Patching> { configurePatching(this) }
  builder.state<ChannelState.ApplyingConfigurator> { configureApplyingConfigurator(this) }
  builder.state<ChannelState.ConfigurationPending> { configureConfigurationPending(this) }
  builder.state<ChannelState.ResettingSettings> { configureResettingSettings(this) }
  builder.state<ChannelState.Uninstalling> { configureUninstalling(this) }
  builder.state<ChannelState.UpdateFailed> { configureUpdateFailed(this) }

  return builder.build()
}

/**
 * A null updateMethod leaves the state unchanged. A real update is ignored with a warning, and the
 * state returned as is, unless changeOptions say it is ready to apply.
 */
private fun ChannelState.Idle.updateTo(updateMethod: ToolUpdate?, checkForUpdates: Boolean = false): ChannelState =
  if (updateMethod == null || changeOptions.isReadyToApply) {
    if (channel.history.toolBuilds.isEmpty()) {
      // An empty history is only a warning, and it is skipped for the Toolbox tool itself, since
      // it blocks only downgrades.
      if (tool.toolId != WellKnownApplications.toolbox) Logger.warn("Channel history is empty for ${channel.displayNameWithVersion(tool)}, downgrade will not be possible")
    } else Logger.info("Channel history is not empty for ${channel.displayNameWithVersion(tool)}, downgrade will be possible")
    when {
      updateMethod == null -> this
      // A check request wins over the update kind and carries only the build, so any patch list is
      // not passed on.
      checkForUpdates -> ChannelState.CheckingForUpdates(channel, tool, changeOptions, updateMethod.build)
      else -> when (updateMethod) {
        is ToolUpdate.Full -> ChannelState.Downloading(channel, tool, changeOptions, updateMethod.build)
        is ToolUpdate.Patches -> ChannelState.PatchDownloading(channel, tool, changeOptions, updateMethod.build, updateMethod)
      }
    }
  } else {
    Logger.warn("Request to update '${channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${changeOptions.status}")
    this
  }

/**
 * An installed tool keeps its target build and reason in UpdateFailed. A tool still being
 * installed keeps only a message: the explanation when the reason is Failed, otherwise the
 * translated "Canceled".
 */
private fun ChannelState.HasTargetBuild.abortInstallation(reason: FailedUpdate.Reason): ChannelState =
  (when (val tool = this.tool) {
    is InstalledTool -> ChannelState.UpdateFailed(channel, tool, changeOptions, build, reason)
    is InstallingTool -> ChannelState.InstallationUnsuccessful(
      channel,
      tool,
      (reason as? FailedUpdate.Reason.Failed)?.explanation ?: trl("Canceled")
    )
  })

private fun ChannelState.HasTargetBuild.cancelInstallation() =
  abortInstallation(FailedUpdate.Reason.Cancelled)

/**
 * Everything comes from the event, since the preparing state holds no channel or build yet.
 */
private fun prepareInstallationInstall(state: State.PrepareInstallation, evt: ChannelEvent.Request.Install): State =
  ChannelState.Downloading(evt.channel, evt.tool, evt.changeOptions, evt.build)

/**
 * Only the tool survives a failed preparation, paired with the event's error.
 */
private fun prepareInstallationFailed(state: State.PrepareInstallation, evt: ChannelEvent.Failed): State =
  State.PrepareInstallationFailed(state.tool, evt.error)

private fun withoutFeedInstall(state: State.PrepareInstallationWithoutFeed, evt: ChannelEvent.Request.Install): State =
  ChannelState.Downloading(evt.channel, evt.tool, evt.changeOptions, evt.build)

private fun withoutFeedFailed(state: State.PrepareInstallationWithoutFeed, evt: ChannelEvent.Failed): State =
  State.PrepareInstallationFailed(state.tool, evt.error)

private fun idleToolInstanceChanged(state: ChannelState.Idle, evt: ChannelEvent.ToolInstanceChanged): State =
  when {
    // Same channel and tool means nothing to reload, so the Idle state is kept. Any difference
    // triggers Refreshing, carrying over the current changeOptions.
    evt.toolInstance.channel == state.channel && evt.toolInstance.tool == state.tool -> state
    else -> ChannelState.Refreshing(evt.toolInstance.channel, evt.toolInstance.tool, state.changeOptions)
  }


private fun idleToolInstanceChangeRequired(
  state: ChannelState.Idle,
  evt: ChannelEvent.ToolInstanceChangeRequired,
): State {
  // The event rewrites the current instance rather than replacing it, and copy keeps
  // changeOptions. The result stays Idle with no refresh.
  val toolInstance = evt.update(state.toToolInstance())
  return state.copy(channel = toolInstance.channel, tool = toolInstance.tool)
}
