package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.CancelingInstantUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterInstall
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringForInstantUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import com.jetbrains.toolbox.tools.model.ChannelState.InstallationUnsuccessful
import com.jetbrains.toolbox.tools.model.ChannelState.Installing
import com.jetbrains.toolbox.tools.model.ChannelState.PendingInstantUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.PerformingInstantUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.PreparingForInstantUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.Refreshing
import com.jetbrains.toolbox.tools.model.ChannelState.RefreshingPendingSelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdatePending
import com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart
import com.jetbrains.toolbox.tools.model.ChannelState.UpdatePending
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.tinylog.kotlin.Logger

private val ChannelState.CheckingInstantUpdateEligibility.eligibleToPreparing: ChannelEvent.Eligible.() -> State
  get() = {
    PreparingForInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      updatedToolInstance = updatedToolInstance
    )
  }

/**
 * A build that is not eligible for an instant update goes through a regular install from the
 * unpacked directory.
 */
private val ChannelState.CheckingInstantUpdateEligibility.notEligibleToInstalling: ChannelEvent.NotEligible.() -> State
  get() = {
    Installing(channel, tool, changeOptions, build, unpackedToolDirectory)
  }

private val ChannelState.PreparingForInstantUpdate.preparedToConfiguring: ChannelEvent.PreparedForInstantUpdate.() -> State
  get() = {
    ConfiguringForInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      updatedToolInstance = updatedToolInstance,
      workingCopiesToApply = workingCopiesToApply,
      workingCopiesToDiscard = workingCopiesToDiscard
    )
  }

/**
 * No working copies exist yet while preparing, so there is nothing to discard. The unpacked
 * directory is passed on so canceling can fall back to a regular install.
 */
private val ChannelState.PreparingForInstantUpdate.instantUpdateFailedWhilePreparing: ChannelEvent.InstantUpdateFailed.() -> State
  get() = {
    CancelingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedToolDirectory = unpackedToolDirectory,
      copiesToDiscard = listOf(),
      reason = reason
    )
  }

private val ChannelState.PreparingForInstantUpdate.cancelWhilePreparing: ChannelEvent.Request.Cancel.() -> State
  get() = {
    cancelInstallation()
  }

/**
 * Inside this lambda, `this` is the Completed event, so the updated instance is built from the
 * event's channel and tool while the state keeps its own. The pending state starts with a
 * successful uninstall result and an idle restart helper.
 */
private val ChannelState.ConfiguringForInstantUpdate.completedToPending: ChannelEvent.Completed.() -> State
  get() = {
    PendingInstantUpdate(
      channel = this@completedToPending.channel,
      tool = this@completedToPending.tool,
      changeOptions = changeOptions,
      build = build,
      updatedToolInstance = ToolInstance(this.channel, this.tool),
      workingCopiesToApply = workingCopiesToApply,
      workingCopiesToDiscard = workingCopiesToDiscard,
      reason = UninstallResult.Success,
      restartState = SupportRestart.State.Idle
    )
  }

/**
 * The unpacked directory is kept here, unlike the cancel path below, and both working-copy lists
 * are discarded.
 */
private val ChannelState.ConfiguringForInstantUpdate.configuringFailed: ChannelEvent.InstantUpdateFailed.() -> State
  get() = {
    CancelingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedToolDirectory = unpackedToolDirectory,
      copiesToDiscard = workingCopiesToApply + workingCopiesToDiscard,
      reason = reason
    )
  }

/**
 * On cancel no unpacked directory is passed, so canceling cannot fall back to installing from it.
 */
private val ChannelState.ConfiguringForInstantUpdate.configuringCancelled: ChannelEvent.Request.Cancel.() -> State
  get() = {
    CancelingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedToolDirectory = null,
      copiesToDiscard = workingCopiesToApply + workingCopiesToDiscard,
      reason = FailedUpdate.Reason.Cancelled
    )
  }

private val ChannelState.PendingInstantUpdate.pendingToPerforming: ChannelEvent.Request.Update.() -> State
  get() = {
    PerformingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      updatedToolInstance = updatedToolInstance,
      workingCopiesToApply = workingCopiesToApply,
      workingCopiesToDiscard = workingCopiesToDiscard
    )
  }

/**
 * Here `reason` resolves to the event's value because the event receiver is innermost. Only the
 * reason changes and the rest of the pending state is kept.
 */
private val ChannelState.PendingInstantUpdate.uninstallFailedWhilePending: ChannelEvent.UninstallFailed.() -> State
  get() = {
    this@uninstallFailedWhilePending.copy(reason = reason)
  }

private val ChannelState.PendingInstantUpdate.restartStateChangedWhilePending: ChannelEvent.RestartStateChanged.() -> State
  get() = {
    PendingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      updatedToolInstance = updatedToolInstance,
      workingCopiesToApply = workingCopiesToApply,
      workingCopiesToDiscard = workingCopiesToDiscard,
      reason = reason,
      restartState = state
    )
  }

/**
 * The state stays pending and only the restart helper is marked as stopping the tool.
 */
private val ChannelState.PendingInstantUpdate.stopToUpdateWhilePending: ChannelEvent.Request.StopToUpdate.() -> State
  get() = {
    PendingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      updatedToolInstance = updatedToolInstance,
      workingCopiesToApply = workingCopiesToApply,
      workingCopiesToDiscard = workingCopiesToDiscard,
      reason = reason,
      restartState = SupportRestart.State.ToolIsStopping()
    )
  }

/**
 * From the pending state on, every failure or cancel discards both working-copy lists and passes
 * no unpacked directory.
 */
private val ChannelState.PendingInstantUpdate.instantUpdateFailedWhilePending: ChannelEvent.InstantUpdateFailed.() -> State
  get() = {
    CancelingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedToolDirectory = null,
      copiesToDiscard = workingCopiesToApply + workingCopiesToDiscard,
      reason = reason
    )
  }

/**
 * The refreshed state takes channel and tool from the installed instance in the event, not from
 * this state.
 */
private val ChannelState.PerformingInstantUpdate.installedWhilePerforming: ChannelEvent.Installed.() -> State
  get() = {
    Refreshing(
      channel = toolInstance.channel,
      tool = toolInstance.tool,
      changeOptions = changeOptions
    )
  }

private val ChannelState.PerformingInstantUpdate.instantUpdateFailedWhilePerforming: ChannelEvent.InstantUpdateFailed.() -> State
  get() = {
    CancelingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedToolDirectory = null,
      copiesToDiscard = workingCopiesToApply + workingCopiesToDiscard,
      reason = reason
    )
  }

private val ChannelState.PerformingInstantUpdate.cancelWhilePerforming: ChannelEvent.Request.Cancel.() -> State
  get() = {
    CancelingInstantUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedToolDirectory = null,
      copiesToDiscard = workingCopiesToApply + workingCopiesToDiscard,
      reason = FailedUpdate.Reason.Cancelled
    )
  }

/**
 * Canceling ends in a regular install from the directory the event reports.
 */
private val ChannelState.CancelingInstantUpdate.unpackedWhileCanceling: ChannelEvent.Unpacked.() -> State
  get() = {
    Installing(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedDirectory = directory
    )
  }

private val ChannelState.CancelingInstantUpdate.installFailedWhileCanceling: ChannelEvent.InstallFailed.() -> State
  get() = {
    abortInstallation(reason)
  }

/**
 * An installed tool stays pending with the update blocked, so the existing install remains. A tool
 * being installed for the first time ends as unsuccessful. The when covers both tool kinds.
 */
private val ChannelState.Installing.installFailedWhileInstalling: ChannelEvent.InstallFailed.() -> State
  get() = {
    when (val tool = tool) {
      is InstalledTool -> UpdatePending(
        channel = channel,
        tool = tool,
        changeOptions = changeOptions,
        build = build,
        directory = unpackedDirectory,
        reason = UninstallResult.Blocked(
          localize(reason.explanation, Gettext.fallback)
        ),
        restartState = SupportRestart.State.Idle
      )
      is InstallingTool -> InstallationUnsuccessful(
        channel = channel,
        tool = tool,
        reason = reason.explanation
      )
    }
  }

/**
 * Same split as an install failure, except the event's uninstall result is kept as is.
 */
private val ChannelState.Installing.uninstallFailedWhileInstalling: ChannelEvent.UninstallFailed.() -> State
  get() = {
    when (val tool = tool) {
      is InstalledTool -> UpdatePending(
        channel = channel,
        tool = tool,
        changeOptions = changeOptions,
        build = build,
        directory = unpackedDirectory,
        reason = reason,
        restartState = SupportRestart.State.Idle
      )
      is InstallingTool -> InstallationUnsuccessful(
        channel = channel,
        tool = tool,
        reason = reason.toLocalizableString(tool.toolName)
      )
    }
  }

private val ChannelState.Installing.cancelWhileInstalling: ChannelEvent.Request.Cancel.() -> State
  get() = {
    cancelInstallation()
  }

/**
 * For an update, the installed build is also removed from the skipped list and the previous
 * channel and tool are kept as the backup instance. A first install has neither.
 */
private val ChannelState.Installing.copiedWhileInstalling: ChannelEvent.Copied.() -> State
  get() = {
    // we cut the list to 10 items
    val newHistoryBuilds = if (channel.history.toolBuilds.drop(1).firstOrNull() == build) {
      // The build is already second in history, as when going back to the previous build, so only
      // the current head is dropped and nothing is added. Example: history [B, A, C] and
      // installing A gives [A, C].
      channel.history.toolBuilds.drop(1)
    }
    else {
      // Otherwise the new build goes in front of at most nine older entries, so this branch yields
      // at most ten. Example: ten entries A..J and installing K gives [K, A..I].
      listOf(build) + this@copiedWhileInstalling.channel.history.toolBuilds.take(9)
    }

    val newBackupOptions = channel.backupOptions.copy(
      // drop the backup entry that points at the freshly unpacked directory
      entries = channel.backupOptions.entries.filterNot { it.directory == unpackedDirectory }.toSet()
    )

    when (val tool = this@copiedWhileInstalling.tool) {
      is InstallingTool -> ConfiguringAfterInstall(
        channel = channel.copy(
          backupOptions = newBackupOptions,
          history = channel.history.copy(toolBuilds = newHistoryBuilds)
        ),
        tool = this.tool,
        changeOptions = changeOptions
      )
      is InstalledTool -> ConfiguringAfterUpdate(
        channel = channel.copy(
          updateFilter = this@copiedWhileInstalling.channel.updateFilter.copy(
            skipped = (this@copiedWhileInstalling.channel.updateFilter.skipped - build.build.id).toMutableList()
          ),
          backupOptions = newBackupOptions,
          history = channel.history.copy(toolBuilds = newHistoryBuilds)
        ),
        tool = this.tool,
        changeOptions = changeOptions,
        previousToolInstance = ToolInstance(this@copiedWhileInstalling.channel, tool)
      )
    }
  }

/**
 * Only channel and tool are replaced. The build and unpacked directory stay, so the install goes
 * on.
 */
private val ChannelState.Installing.toolInstanceChangedWhileInstalling: ChannelEvent.ToolInstanceChanged.() -> State
  get() = {
    this@toolInstanceChangedWhileInstalling.copy(
      channel = toolInstance.channel,
      tool = toolInstance.tool
    )
  }

// if it was an autoupdate, turn off autoupdate for the channel
private val ChannelState.SelfUpdate.failedWhileSelfUpdate: ChannelEvent.Failed.() -> State
  get() = {
    if (channel.autoUpdate) {
      // A failed auto update turns auto update off for the channel and returns to idle, leaving
      // the unpacked build behind. The tool must be an InstalledTool here, or the cast throws.
      Idle(
        channel = channel.copy(autoUpdate = false),
        tool = tool as InstalledTool,
        changeOptions = changeOptions
      )
    }
    else {
      // A manual self update goes back to pending and will not proceed on its own in the
      // background.
      SelfUpdatePending(
        channel = channel,
        tool = tool as InstalledTool,
        changeOptions = changeOptions,
        build = build,
        unpackedDirectory = unpackedDirectory,
        proceedOnceInBackground = false
      )
    }
  }

/**
 * Waiting for the user leaves the state unchanged.
 */
private val ChannelState.SelfUpdatePending.waitForUserActionWhileSelfUpdatePending: ChannelEvent.WaitForUserAction.() -> State
  get() = {
    this@waitForUserActionWhileSelfUpdatePending
  }

private val ChannelState.SelfUpdatePending.updateRequestedWhileSelfUpdatePending: ChannelEvent.Request.Update.() -> State
  get() = {
    Logger.info("User initiated installation of Toolbox App ${build.version.name}, starting applying the update...")
    SelfUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      unpackedDirectory = unpackedDirectory
    )
  }

/**
 * Unlike a plain refresh, this takes channel and tool from the event. Both paths keep the
 * background flag.
 */
private val ChannelState.SelfUpdatePending.toolInstanceChangedWhileSelfUpdatePending: ChannelEvent.ToolInstanceChanged.() -> State
  get() = {
    RefreshingPendingSelfUpdate(
      channel = toolInstance.channel,
      tool = toolInstance.tool,
      changeOptions = changeOptions,
      build = build,
      directory = unpackedDirectory,
      proceedOnceInBackground = proceedOnceInBackground
    )
  }

private val ChannelState.SelfUpdatePending.refreshWhileSelfUpdatePending: ChannelEvent.Refresh.() -> State
  get() = {
    RefreshingPendingSelfUpdate(
      channel = channel,
      tool = tool,
      changeOptions = changeOptions,
      build = build,
      directory = unpackedDirectory,
      proceedOnceInBackground = proceedOnceInBackground
    )
  }

/**
 * A further change while refreshing stays in this state with the event's channel and tool.
 */
private val ChannelState.RefreshingPendingSelfUpdate.toolInstanceChangedWhileRefreshingSelfUpdate: ChannelEvent.ToolInstanceChanged.() -> State
  get() = {
    RefreshingPendingSelfUpdate(
      channel = toolInstance.channel,
      tool = toolInstance.tool,
      changeOptions = changeOptions,
      build = build,
      directory = directory,
      proceedOnceInBackground = proceedOnceInBackground
    )
  }
