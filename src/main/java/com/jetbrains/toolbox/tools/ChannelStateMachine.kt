package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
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
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.tinylog.kotlin.Logger

/**
 * Builds the machine starting from initial, which may be any State. Transitions below also produce
 * states that get no configure call here, such as Abandoned, Uninstalled, InstallationUnsuccessful
 * and PrepareInstallationFailed, so no handler in this file moves the machine out of them.
 */
fun channelStateMachine(initial: State): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
  // The MultiQueueable class is passed as a value because a constructor's type arguments are
  // erased at run time, so the builder cannot read that class from its fourth type parameter.
  val builder = StateMachine.Builder<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(initial, ChannelEvent.MultiQueueable::class)

  // Both preparation states serve tools that are not installed yet: an Install request starts a
  // download of the event's build, and a Failed event ends in PrepareInstallationFailed, which
  // keeps the prepared tool and the event's error.
  builder.state<State.PrepareInstallation> { configurePrepareInstallation(this) }
  builder.state<State.PrepareInstallationWithoutFeed> { configurePrepareInstallationWithoutFeed(this) }
  // Idle accepts the requests that start new work; of these, Downgrade, Uninstall, ResetSettings,
  // UpdateTo and UpdateToSkipped are registered for no other state.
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
  // From here an ordinary tool either takes the instant-update path through the next four states
  // or falls back to Installing; CancelingInstantUpdate unwinds the instant path after a failure
  // or cancel.
  builder.state<ChannelState.CheckingInstantUpdateEligibility> { configureCheckingInstantUpdateEligibility(this) }
  builder.state<ChannelState.PreparingForInstantUpdate> { configurePreparingForInstantUpdate(this) }
  builder.state<ChannelState.ConfiguringForInstantUpdate> { configureConfiguringForInstantUpdate(this) }
  builder.state<ChannelState.PendingInstantUpdate> { configurePendingInstantUpdate(this) }
  builder.state<ChannelState.PerformingInstantUpdate> { configurePerformingInstantUpdate(this) }
  builder.state<ChannelState.CancelingInstantUpdate> { configureCancelingInstantUpdate(this) }
  builder.state<ChannelState.Installing> { configureInstalling(this) }
  // Toolbox itself updates through these three states instead of Installing and the configuring
  // states.
  builder.state<ChannelState.SelfUpdate> { configureSelfUpdate(this) }
  builder.state<ChannelState.SelfUpdatePending> { configureSelfUpdatePending(this) }
  builder.state<ChannelState.RefreshingPendingSelfUpdate> { configureRefreshingPendingSelfUpdate(this) }
  builder.state<ChannelState.ConfiguringAfterInstall> { configureConfiguringAfterInstall(this) }
  builder.state<ChannelState.ConfiguringAfterUpdate> { configureConfiguringAfterUpdate(this) }
  // UpdatePending holds an unpacked build whose installation was blocked, and waits for a retry, a
  // change in restart progress or a cancel.
  builder.state<ChannelState.UpdatePending> { configureUpdatePending(this) }
  builder.state<ChannelState.RefreshingPendingToolUpdate> { configureRefreshingPendingToolUpdate(this) }
  builder.state<ChannelState.CancellingPendingUpdate> { configureCancellingPendingUpdate(this) }
  // The patch states fetch and apply a set of patches instead of a full archive; failure in any of
  // them falls back to a full Downloading of the same build.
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
 * Turns an update request into the next state. The readiness gate applies only to a non-null
 * method: if changeOptions.isReadyToApply is false, the request is logged and Idle is kept.
 * Otherwise a null method keeps Idle, checkForUpdates sends the target build to
 * CheckingForUpdates, Full starts Downloading, and Patches starts PatchDownloading with the patch
 * set. Example: a ready tool, a Patches method and checkForUpdates false give
 * PatchDownloading(channel, tool, changeOptions, build, patches).
 */
private fun ChannelState.Idle.updateTo(updateMethod: ToolUpdate?, checkForUpdates: Boolean = false): ChannelState =
  if (updateMethod == null || changeOptions.isReadyToApply) {
    // The history check only logs. An empty history means there is no earlier build to go back to,
    // and for Toolbox itself no warning is written.
    if (channel.history.toolBuilds.isEmpty()) {
      if (tool.toolId != WellKnownApplications.toolbox) Logger.warn("Channel history is empty for ${channel.displayNameWithVersion(tool)}, downgrade will not be possible")
    } else Logger.info("Channel history is not empty for ${channel.displayNameWithVersion(tool)}, downgrade will be possible")
    // checkForUpdates is tested before the method type, so an Update request from Idle never
    // downloads directly. The choice between Full and Patches is made later, in
    // checkingForUpdatesOnRefreshed, from the refreshed changeOptions.
    when {
      updateMethod == null -> this
      checkForUpdates -> ChannelState.CheckingForUpdates(channel, tool, changeOptions, updateMethod.build)
      else -> when (updateMethod) {
        is ToolUpdate.Full -> ChannelState.Downloading(channel, tool, changeOptions, updateMethod.build)
        is ToolUpdate.Patches -> ChannelState.PatchDownloading(channel, tool, changeOptions, updateMethod.build, updateMethod)
      }
    }
  } else {
    // Reached only with a non-null method on a tool that is not ready, so updateMethod is
    // smart-cast here. The request is dropped, not queued.
    Logger.warn("Request to update '${channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${changeOptions.status}")
    this
  }

/**
 * Ends an attempt that has a target build. An installed tool keeps its build and the reason in
 * UpdateFailed. A tool still being installed ends in InstallationUnsuccessful, with the
 * explanation of a Failed reason or, for any other reason, the translatable text "Canceled".
 * Example: Reason.Cancelled on an InstallingTool gives InstallationUnsuccessful(channel, tool,
 * trl("Canceled")).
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

/**
 * Used where a cancel request simply ends the attempt; the Cancelled reason takes the same two
 * outcomes as a failure.
 */
private fun ChannelState.HasTargetBuild.cancelInstallation() =
  abortInstallation(FailedUpdate.Reason.Cancelled)

/**
 * Channel, tool, options and build all come from the Install event; the prepared state contributes
 * only its tool, and only on failure.
 */
private fun prepareInstallationInstall(state: State.PrepareInstallation, evt: ChannelEvent.Request.Install): State =
  ChannelState.Downloading(evt.channel, evt.tool, evt.changeOptions, evt.build)

private fun prepareInstallationFailed(state: State.PrepareInstallation, evt: ChannelEvent.Failed): State =
  State.PrepareInstallationFailed(state.tool, evt.error)

/**
 * Same effect as the PrepareInstallation handlers, written separately because the parameter is the
 * other state type.
 */
private fun withoutFeedInstall(state: State.PrepareInstallationWithoutFeed, evt: ChannelEvent.Request.Install): State =
  ChannelState.Downloading(evt.channel, evt.tool, evt.changeOptions, evt.build)

private fun withoutFeedFailed(state: State.PrepareInstallationWithoutFeed, evt: ChannelEvent.Failed): State =
  State.PrepareInstallationFailed(state.tool, evt.error)

/**
 * An identical instance leaves Idle as it is, so a repeated notification does not trigger a
 * refresh. Any difference in channel or tool starts Refreshing under the new instance and keeps
 * the current changeOptions.
 */
private fun idleToolInstanceChanged(state: ChannelState.Idle, evt: ChannelEvent.ToolInstanceChanged): State =
  when {
    evt.toolInstance.channel == state.channel && evt.toolInstance.tool == state.tool -> state
    else -> ChannelState.Refreshing(evt.toolInstance.channel, evt.toolInstance.tool, state.changeOptions)
  }


/**
 * Unlike ToolInstanceChanged, the change is computed here. The event's update function is applied
 * to the current instance, and Idle is copied with the result, with no refresh and with
 * changeOptions unchanged.
 */
private fun idleToolInstanceChangeRequired(
  state: ChannelState.Idle,
  evt: ChannelEvent.ToolInstanceChangeRequired,
): State {
  val toolInstance = evt.update(state.toToolInstance())
  return state.copy(channel = toolInstance.channel, tool = toolInstance.tool)
}

private fun idleOnRefresh(s: ChannelState.Idle, e: ChannelEvent.Refresh) =
  ChannelState.Refreshing(s.channel, s.tool, s.changeOptions)

/**
 * The event's configurator is applied to the tool; ApplyingConfigurator returns to Idle on each of
 * its outcomes.
 */
private fun idleOnConfigurationRequired(s: ChannelState.Idle, e: ChannelEvent.ConfigurationRequired) =
  ChannelState.ApplyingConfigurator(s.channel, s.tool, s.changeOptions, e.configurator)

/**
 * A configuration that needs the tool closed is accepted only for the build it was made for.
 * Example: a tool at build 2 with an event for build 2 enters ConfigurationPending with restart
 * state Idle; an event for build 1 is logged and dropped.
 */
private fun idleOnConfigurationOnClosedToolRequired(s: ChannelState.Idle, e: ChannelEvent.ConfigurationOnClosedToolRequired) =
  if (s.tool.buildNumber == e.buildNumber) {
    ChannelState.ConfigurationPending(s.channel, s.tool, s.changeOptions, ChannelState.SupportRestart.State.Idle, e.terminator, e.configurator)
  }
  else {
    Logger.info { "Dropping enterprise reconfiguration as the tools has beed updated on its own and update can be out-dated" }
    s
  }

/**
 * Registered as a no-op, so Idle takes a Completed event and stays as it is instead of leaving the
 * event unhandled.
 */
private fun idleOnCompleted(s: ChannelState.Idle, e: ChannelEvent.Completed): ChannelState = s

/**
 * Uses the update already offered in changeOptions and asks for a fresh check first; if no update
 * is offered, updateTo keeps Idle.
 */
private fun idleOnUpdateRequested(s: ChannelState.Idle, e: ChannelEvent.Request.Update) =
  s.updateTo(s.changeOptions.update, true)

/**
 * Installs the update the user had skipped, directly and without a fresh check.
 */
private fun idleOnUpdateToSkippedRequested(s: ChannelState.Idle, e: ChannelEvent.Request.UpdateToSkipped) =
  s.updateTo(s.changeOptions.skippedUpdate)

/**
 * An explicitly chosen build is always downloaded whole; patches are used only when changeOptions
 * offers them.
 */
private fun idleOnUpdateToRequested(s: ChannelState.Idle, e: ChannelEvent.Request.UpdateTo) =
  s.updateTo(ToolUpdate.Full(e.toolBuild))

/**
 * Without a downgrade option in changeOptions, the request is ignored. Otherwise the current build
 * number is appended to the update filter's skipped list, built as a new list, and the target
 * build comes from a backup when one matches its id. Example: running build 5, downgrading to 4
 * with a backup entry for 4 gives BackupVerifying on that directory with 5 last in skipped;
 * without the entry it gives Downloading of build 4.
 */
private fun idleOnDowngradeRequested(s: ChannelState.Idle, e: ChannelEvent.Request.Downgrade) =
  s.changeOptions.downgrade?.let { downgrade ->
    val skippingVersionSoAutomaticUpdateCannotBringYouBack = s.channel.copy(
      updateFilter = s.channel.updateFilter.copy(skipped = (s.channel.updateFilter.skipped + s.tool.buildNumber).toMutableList())
    )
    // Backups are matched by the target build's id; the first matching entry wins and only its
    // directory is used.
    val backup = s.channel.backupOptions.entries.find { it.buildNumber == downgrade.build.build.id }?.directory
    if (backup != null) {
      ChannelState.BackupVerifying(skippingVersionSoAutomaticUpdateCannotBringYouBack, s.tool, s.changeOptions, downgrade.build, backup)
    }
    else {
      ChannelState.Downloading(skippingVersionSoAutomaticUpdateCannotBringYouBack, s.tool, s.changeOptions, downgrade.build)
    }
  } ?: s

/**
 * Uninstall from Idle leaves failure at its default, unlike the missing-directory path in
 * Refreshing, which passes failure = false.
 */
private fun idleOnUninstallRequested(s: ChannelState.Idle, e: ChannelEvent.Request.Uninstall) =
  ChannelState.Uninstalling(s.channel, s.tool, s.changeOptions)

private fun idleOnResetSettingsRequested(s: ChannelState.Idle, e: ChannelEvent.Request.ResetSettings) =
  ChannelState.ResettingSettings(s.channel, s.tool, s.changeOptions)

/**
 * Abandoned keeps only channel and tool; changeOptions are not carried over.
 */
private fun idleOnAbandon(s: ChannelState.Idle, e: ChannelEvent.Abandon) =
  ChannelState.Abandoned(s.channel, s.tool)


/**
 * The refresh result decides the update. Idle is rebuilt with the refreshed changeOptions, and
 * updateTo runs without the check flag, so readiness and the offered update are both read again.
 * Example: if the refreshed options offer a Patches update and the tool is ready, the result is
 * PatchDownloading; if they offer none, it is Idle.
 */
private fun checkingForUpdatesOnRefreshed(s: ChannelState.CheckingForUpdates, e: ChannelEvent.Refreshed) =
  ChannelState.Idle(s.channel, s.tool, e.changeOptions).updateTo(e.changeOptions.update)

private fun checkingForUpdatesOnCancel(s: ChannelState.CheckingForUpdates, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()


/**
 * A Refresh during Refreshing restarts nothing; it only increments requestNumber on a copy.
 */
private fun refreshingOnRefresh(s: ChannelState.Refreshing, e: ChannelEvent.Refresh) = s.copy(requestNumber = s.requestNumber + 1)

/**
 * The refreshed instance and changeOptions replace the ones held in the state.
 */
private fun refreshingOnRefreshed(s: ChannelState.Refreshing, e: ChannelEvent.Refreshed) =
  ChannelState.Idle(e.toolInstance.channel, e.toolInstance.tool, e.changeOptions)

/**
 * A missing installation directory turns the refresh into an uninstall with failure = false.
 */
private fun refreshingOnDirectoryMissing(s: ChannelState.Refreshing, e: ChannelEvent.DirectoryMissing) =
  ChannelState.Uninstalling(s.channel, s.tool, s.changeOptions, failure = false)

/**
 * Adopts the new instance and increments requestNumber, the same counter that Refresh bumps.
 */
private fun refreshingOnToolInstanceChanged(s: ChannelState.Refreshing, e: ChannelEvent.ToolInstanceChanged) =
  s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool, requestNumber = s.requestNumber + 1)


/**
 * Initial moves on only for an InstalledTool; for any other tool, Recovery, Refresh and Detected
 * all leave Initial unchanged.
 */
private fun initialOnRecovery(s: ChannelState.Initial, e: ChannelEvent.Recovery) =
  if (s.tool is InstalledTool) ChannelState.Recovering(s.channel, s.tool, s.changeOptions) else s

private fun initialOnRefresh(s: ChannelState.Initial, e: ChannelEvent.Refresh) =
  if (s.tool is InstalledTool) ChannelState.Refreshing(s.channel, s.tool, s.changeOptions) else s

private fun initialOnDetected(s: ChannelState.Initial, e: ChannelEvent.Detected) =
  if (s.tool is InstalledTool) ChannelState.ConfiguringAfterInstall(s.channel, s.tool, s.changeOptions) else s

/**
 * A different instance gives a new Initial built from the instance alone, so the other fields of
 * the previous Initial go back to the constructor's defaults.
 */
private fun initialOnToolInstanceChanged(s: ChannelState.Initial, e: ChannelEvent.ToolInstanceChanged) =
  if (e.toolInstance.channel == s.channel && e.toolInstance.tool == s.tool) s else ChannelState.Initial(e.toolInstance.channel, e.toolInstance.tool)


/**
 * A failed recovery falls back to an ordinary refresh of the installed tool.
 */
private fun recoveringOnFailed(s: ChannelState.Recovering, e: ChannelEvent.Failed) =
  ChannelState.Refreshing(s.channel, s.tool, s.changeOptions)

/**
 * Channel, build, unpacked directory and stage come from the event, so installing resumes at the
 * recorded stage; only tool and changeOptions stay from the state.
 */
private fun recoveringOnResumeInstallation(s: ChannelState.Recovering, e: ChannelEvent.ResumeInstallation) =
  ChannelState.Installing(e.channel, s.tool, s.changeOptions, e.build, e.unpackedDirectory, e.stage)


/**
 * Preinstalled replaces the whole state from the event, changeOptions included.
 */
private fun preinstallingOnPreinstalled(s: ChannelState.Preinstalling, e: ChannelEvent.Preinstalled) =
  ChannelState.Idle(e.channel, e.tool, e.changeOptions)

private fun preinstallingOnFailed(s: ChannelState.Preinstalling, e: ChannelEvent.Failed) =
  ChannelState.InstallationUnsuccessful(s.channel, s.tool, e.error)


/**
 * A full download must yield exactly one file: single() throws if the list is empty or holds more
 * than one, and verification runs on that file.
 */
private fun downloadingOnDownloaded(s: ChannelState.Downloading, e: ChannelEvent.Downloaded) =
  ChannelState.Verifying(s.channel, s.tool, s.changeOptions, s.build, e.files.single())

private fun downloadingOnInstallFailed(s: ChannelState.Downloading, e: ChannelEvent.InstallFailed) = s.abortInstallation(e.reason)

private fun downloadingOnCancel(s: ChannelState.Downloading, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()

/**
 * A changed update filter drops the download and refreshes under the new instance, so the target
 * is chosen again. Any other change is adopted and the download goes on.
 */
private fun downloadingOnToolInstanceChanged(s: ChannelState.Downloading, e: ChannelEvent.ToolInstanceChanged) =
  if (e.toolInstance.channel.updateFilter != s.channel.updateFilter) {
    ChannelState.Refreshing(e.toolInstance.channel, e.toolInstance.tool, s.changeOptions)
  }
  else {
    s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool)
  }


/**
 * The event carries no reason of its own, so the fixed VerificationFailed reason is used.
 */
private fun verifyingOnVerificationFailed(s: ChannelState.Verifying, e: ChannelEvent.VerificationFailed) =
  s.abortInstallation(FailedUpdate.Reason.Failed.VerificationFailed)

private fun verifyingOnCancel(s: ChannelState.Verifying, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()

/**
 * Verification hands the same downloaded file on to unpacking.
 */
private fun verifyingOnVerificationSuccessful(s: ChannelState.Verifying, e: ChannelEvent.VerificationSuccessful) =
  ChannelState.Unpacking(s.channel, s.tool, s.changeOptions, s.build, s.file)

private fun verifyingOnToolInstanceChanged(s: ChannelState.Verifying, e: ChannelEvent.ToolInstanceChanged) =
  s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool)


private fun unpackingOnInstallFailed(s: ChannelState.Unpacking, e: ChannelEvent.InstallFailed) = s.abortInstallation(e.reason)

private fun unpackingOnCancel(s: ChannelState.Unpacking, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()

private fun unpackingOnUnpacked(s: ChannelState.Unpacking, e: ChannelEvent.Unpacked) =
  /**
   * If this is toolbox itself we move straight to [ChannelState.SelfUpdatePending], which awaits user action or background state to install.
   * Other tools continue with [ChannelState.CheckingInstantUpdateEligibility].
   */
  if (s.tool.toolId == WellKnownApplications.toolbox) {
    Logger.info("Toolbox App ${s.build.version.name} is downloaded. Awaiting user action or background state to install.")
    // The as cast requires the Toolbox tool to be an InstalledTool here and throws
    // ClassCastException otherwise. proceedOnceInBackground is true on this path and false after a
    // failed manual self-update.
    ChannelState.SelfUpdatePending(s.channel, s.tool as InstalledTool, s.changeOptions, s.build, e.directory, true)
  }
  else {
    // The directory the event unpacked becomes the candidate for an instant update.
    ChannelState.CheckingInstantUpdateEligibility(s.channel, s.tool, s.changeOptions, s.build, e.directory)
  }

private fun unpackingOnToolInstanceChanged(s: ChannelState.Unpacking, e: ChannelEvent.ToolInstanceChanged) =
  s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool)


/**
 * A corrupt backup is not fatal: the same build is downloaded instead.
 */
private fun backupVerifyingOnVerificationFailed(s: ChannelState.BackupVerifying, e: ChannelEvent.VerificationFailed) =
  ChannelState.Downloading(s.channel, s.tool, s.changeOptions, s.build)

/**
 * A verified backup is installed directly, skipping Verifying and Unpacking.
 */
private fun backupVerifyingOnVerificationSuccessful(s: ChannelState.BackupVerifying, e: ChannelEvent.VerificationSuccessful) =
  ChannelState.Installing(s.channel, s.tool, s.changeOptions, s.build, s.backupDirectory)

private fun backupVerifyingOnCancel(s: ChannelState.BackupVerifying, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()

private fun backupVerifyingOnToolInstanceChanged(s: ChannelState.BackupVerifying, e: ChannelEvent.ToolInstanceChanged) =
  s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool)

/**
 * From here on, transitions are extension properties whose getter returns a lambda with the event
 * as receiver, and configure functions call them as name(it). Inside the lambda, unqualified names
 * resolve to the event first and to the state second, which is why some bodies qualify names with
 * this@property.
 */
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
 * A tool that is not eligible falls back to the ordinary install from the unpacked directory.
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
 * The preparing state is built without working copies, so the discard list is empty; the unpacked
 * directory is kept and the event's reason is recorded.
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

/**
 * A cancel before any working copy exists ends the attempt directly instead of going through
 * CancelingInstantUpdate.
 */
private val ChannelState.PreparingForInstantUpdate.cancelWhilePreparing: ChannelEvent.Request.Cancel.() -> State
  get() = {
    cancelInstallation()
  }

/**
 * channel and tool are qualified to the state because Completed has its own channel and tool, and
 * the event's pair becomes updatedToolInstance. The pending state starts with reason Success and
 * restart state Idle.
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
 * A failure while configuring discards both working-copy lists, keeps the unpacked directory and
 * records the event's reason.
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
 * A cancel discards both lists as a failure does, but passes no unpacked directory and records
 * Cancelled as the reason.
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

/**
 * A user Update request starts the swap with the instance and working copies prepared so far.
 */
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
 * reason resolves to the event, the innermost receiver, so only the pending state's reason
 * changes.
 */
private val ChannelState.PendingInstantUpdate.uninstallFailedWhilePending: ChannelEvent.UninstallFailed.() -> State
  get() = {
    this@uninstallFailedWhilePending.copy(reason = reason)
  }

/**
 * reason and state both resolve to the event, so the pending state takes the event's reason and
 * restart state, as the UpdatePending handler does.
 */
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
 * Records that the tool is being stopped, passing the event's force flag into ToolIsStopping.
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
      restartState = SupportRestart.State.ToolIsStopping(force)
    )
  }

/**
 * A failure while pending or performing discards both lists and passes no unpacked directory,
 * unlike a failure while configuring, which keeps it.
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
 * A finished instant update refreshes under the instance reported by the Installed event.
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

/**
 * Goes to the same state as a failure while performing, with Cancelled as the reason.
 */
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
 * Unwinding can still end in an ordinary install: the directory from an Unpacked event is
 * installed through Installing.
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

/**
 * If unwinding fails, the attempt ends through abortInstallation with the event's reason.
 */
private val ChannelState.CancelingInstantUpdate.installFailedWhileCanceling: ChannelEvent.InstallFailed.() -> State
  get() = {
    abortInstallation(reason)
  }

/**
 * A failed install of an installed tool is not final. It becomes UpdatePending with the
 * explanation localized using Gettext.fallback and wrapped in UninstallResult.Blocked, and it
 * keeps the unpacked directory for a later Update request. A tool still being installed ends in
 * InstallationUnsuccessful with the explanation as given.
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
 * Mirrors the install-failure handler, except that the event's reason goes into UpdatePending as
 * is, and for a new install it is turned into text with the tool's name.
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
 * Updates history, backups and the skip list after a successful copy. If the build being installed
 * is second in the history, the first entry is dropped; otherwise the build is placed in front of
 * the first nine entries. Example: for history [7, 6, 5], build 6 gives [6, 5] and build 8 gives
 * [8, 7, 6, 5]. For an installed tool, the build id is also removed from the skipped list, and the
 * old instance is kept as previousToolInstance.
 */
private val ChannelState.Installing.copiedWhileInstalling: ChannelEvent.Copied.() -> State
  get() = {
    // we cut the list to 10 items
    val newHistoryBuilds = if (channel.history.toolBuilds.drop(1).firstOrNull() == build) {
      channel.history.toolBuilds.drop(1)
    }
    else {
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
 * The install continues under the new instance; nothing else in the state changes.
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
      // Auto-update is switched off and the channel returns to Idle, dropping the downloaded build
      // and its directory.
      Idle(
        channel = channel.copy(autoUpdate = false),
        tool = tool as InstalledTool,
        changeOptions = changeOptions
      )
    }
    else {
      // A failed manual self-update goes back to pending with proceedOnceInBackground false and
      // keeps the unpacked build for another attempt.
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
 * Returns the same state: the event is taken and nothing changes.
 */
private val ChannelState.SelfUpdatePending.waitForUserActionWhileSelfUpdatePending: ChannelEvent.WaitForUserAction.() -> State
  get() = {
    this@waitForUserActionWhileSelfUpdatePending
  }

/**
 * An Update request starts applying the unpacked self-update.
 */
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
 * A changed instance does not discard the pending self-update; it moves to
 * RefreshingPendingSelfUpdate, carrying the build, the directory and the background flag.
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

/**
 * A Refresh takes the same path but keeps the current instance.
 */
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
 * Further instance changes during that refresh swap only channel and tool.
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

// Transition functions of the channel state machine, from the self-update and update flows through
// configuration. Each function maps a state and an incoming event to the next state; events a state
// does not handle leave it unchanged.
private fun refreshingPendingSelfUpdate(
    current: ChannelState.RefreshingPendingSelfUpdate,
    event: ChannelEvent
): State = when (event) {
    is ChannelEvent.Completed -> ChannelState.SelfUpdatePending(
        channel = event.channel,
        tool = event.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        unpackedDirectory = current.directory,
        proceedOnceInBackground = current.proceedOnceInBackground
    )

    is ChannelEvent.Refreshed -> ChannelState.CancellingPendingUpdate(
        channel = event.toolInstance.channel,
        tool = event.toolInstance.tool,
        changeOptions = event.changeOptions,
        directory = current.directory
    )

    is ChannelEvent.Request.Update -> {
        // An Update request during the refresh starts the self-update at once, without waiting for
        // the refresh to finish; the tool is cast to EphemeralTool for SelfUpdate.
        Logger.info("User initiated installation of Toolbox App ${current.build.version.name}, starting applying the update...")
        ChannelState.SelfUpdate(
            channel = current.channel,
            tool = current.tool as EphemeralTool,
            changeOptions = current.changeOptions,
            build = current.build,
            unpackedDirectory = current.directory
        )
    }

    else -> current
}

/**
 * Failed and Cancel both leave configuration and refresh the instance as it stands. Installed
 * refreshes the instance the event reports, and a changed instance restarts
 * ConfiguringAfterInstall under it.
 */
private fun configuringAfterInstall(current: ChannelState.ConfiguringAfterInstall, event: ChannelEvent): State =
    when (event) {
        is ChannelEvent.Failed,
        is ChannelEvent.Request.Cancel -> {
            ChannelState.Refreshing(
                channel = current.channel,
                tool = current.tool,
                changeOptions = current.changeOptions
            )
        }

        is ChannelEvent.Installed -> {
            ChannelState.Refreshing(
                channel = event.toolInstance.channel,
                tool = event.toolInstance.tool,
                changeOptions = current.changeOptions
            )
        }

        is ChannelEvent.ToolInstanceChanged -> {
            ChannelState.ConfiguringAfterInstall(
                channel = event.toolInstance.channel,
                tool = event.toolInstance.tool,
                changeOptions = current.changeOptions
            )
        }

        else -> current
    }

/**
 * Same transitions as after an install, with previousToolInstance carried through each rebuild.
 */
private fun configuringAfterUpdate(current: ChannelState.ConfiguringAfterUpdate, event: ChannelEvent): State = when (event) {
    is ChannelEvent.Failed,
    is ChannelEvent.Request.Cancel -> {
        ChannelState.Refreshing(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions
        )
    }

    is ChannelEvent.Installed -> {
        ChannelState.Refreshing(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions
        )
    }

    is ChannelEvent.ToolInstanceChanged -> {
        // previousToolInstance is carried over from the state being replaced, so it keeps the
        // instance from before the update.
        ChannelState.ConfiguringAfterUpdate(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions,
            previousToolInstance = current.previousToolInstance
        )
    }

    else -> current
}

/**
 * Update retries Installing from the same directory, casting the tool to EphemeralTool, and Failed
 * refreshes. Cancel hands the directory to CancellingPendingUpdate. UninstallFailed and
 * RestartStateChanged replace the reason or the restart state, and StopToUpdate marks the tool as
 * stopping.
 */
private fun updatePending(current: ChannelState.UpdatePending, event: ChannelEvent): State = when (event) {
    is ChannelEvent.Request.Update -> ChannelState.Installing(
        channel = current.channel,
        tool = current.tool as EphemeralTool,
        changeOptions = current.changeOptions,
        build = current.build,
        unpackedDirectory = current.directory,
    )

    is ChannelEvent.ToolInstanceChanged -> ChannelState.RefreshingPendingToolUpdate(
        channel = event.toolInstance.channel,
        tool = event.toolInstance.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        directory = current.directory,
        reason = current.reason,
        restartState = current.restartState
    )

    is ChannelEvent.UninstallFailed -> ChannelState.UpdatePending(
        channel = current.channel,
        tool = current.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        directory = current.directory,
        reason = event.reason,
        restartState = current.restartState
    )

    is ChannelEvent.Failed -> ChannelState.Refreshing(
        channel = current.channel,
        tool = current.tool,
        changeOptions = current.changeOptions
    )

    is ChannelEvent.Refresh -> {
        // Refresh and an instance change both go to RefreshingPendingToolUpdate, so the blocked
        // update survives the refresh with its reason and restart state.
        ChannelState.RefreshingPendingToolUpdate(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions,
            build = current.build,
            directory = current.directory,
            reason = current.reason,
            restartState = current.restartState
        )
    }

    is ChannelEvent.Request.Cancel -> {
        // Cancel gives up the unpacked directory through CancellingPendingUpdate, which holds no
        // build.
        ChannelState.CancellingPendingUpdate(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions,
            directory = current.directory
        )
    }

    is ChannelEvent.RestartStateChanged -> ChannelState.UpdatePending(
        channel = current.channel,
        tool = current.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        directory = current.directory,
        reason = event.reason,
        restartState = event.state
    )

    is ChannelEvent.Request.StopToUpdate -> ChannelState.UpdatePending(
        channel = current.channel,
        tool = current.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        directory = current.directory,
        reason = current.reason,
        restartState = ChannelState.SupportRestart.State.ToolIsStopping(event.force),
    )

    else -> current
}

/**
 * During the refresh, Completed returns to UpdatePending under the event's channel and tool.
 * Refreshed drops the update instead: the directory goes to CancellingPendingUpdate with the
 * refreshed changeOptions.
 */
private fun refreshingPendingToolUpdate(current: ChannelState.RefreshingPendingToolUpdate, event: ChannelEvent): State =
    when (event) {
        is ChannelEvent.ToolInstanceChanged -> ChannelState.RefreshingPendingToolUpdate(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions,
            build = current.build,
            directory = current.directory,
            reason = current.reason,
            restartState = current.restartState
        )

        is ChannelEvent.Completed -> ChannelState.UpdatePending(
            channel = event.channel,
            tool = event.tool,
            changeOptions = current.changeOptions,
            build = current.build,
            directory = current.directory,
            reason = current.reason,
            restartState = current.restartState
        )

        is ChannelEvent.Refreshed -> {
            ChannelState.CancellingPendingUpdate(
                channel = event.toolInstance.channel,
                tool = event.toolInstance.tool,
                changeOptions = event.changeOptions,
                directory = current.directory
            )
        }

        else -> current
    }

/**
 * Only Completed leaves this state, refreshing under the event's channel and tool.
 */
private fun cancellingPendingUpdate(current: ChannelState.CancellingPendingUpdate, event: ChannelEvent): State = when (event) {
    is ChannelEvent.Completed -> ChannelState.Refreshing(
        channel = event.channel,
        tool = event.tool,
        changeOptions = current.changeOptions
    )

    // no cancel possible at this stage
    is ChannelEvent.Request.Cancel -> current

    else -> current
}

/**
 * Downloaded pairs each patch with a downloaded file by position, and zip stops at the shorter
 * list, so three patches and two files give two pairs. Failed falls back to a full download of the
 * same build, with the tool cast to EphemeralTool.
 */
private fun patchDownloading(current: ChannelState.PatchDownloading, event: ChannelEvent): State = when (event) {
    is ChannelEvent.Downloaded -> ChannelState.PatchVerifying(
        channel = current.channel,
        tool = current.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        patches = current.patches.patches.zip(event.files)
    )

    is ChannelEvent.Failed -> ChannelState.Downloading(
        channel = current.channel,
        tool = current.tool as EphemeralTool,
        changeOptions = current.changeOptions,
        build = current.build
    )

    is ChannelEvent.Request.Cancel -> current.cancelInstallation()

    is ChannelEvent.ToolInstanceChanged -> if (event.toolInstance.channel.updateFilter != current.channel.updateFilter) {
        // As in Downloading, a changed update filter abandons the patches and refreshes.
        ChannelState.Refreshing(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions
        )
    } else {
        ChannelState.PatchDownloading(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions,
            build = current.build,
            patches = current.patches
        )
    }

    else -> current
}

/**
 * A failed patch check falls back to a full download rather than ending the attempt through
 * abortInstallation.
 */
private fun patchVerifying(current: ChannelState.PatchVerifying, event: ChannelEvent): State = when (event) {
    is ChannelEvent.VerificationFailed -> ChannelState.Downloading(
        channel = current.channel,
        tool = current.tool as EphemeralTool,
        changeOptions = current.changeOptions,
        build = current.build
    )

    is ChannelEvent.VerificationSuccessful -> ChannelState.Patching(
        channel = current.channel,
        tool = current.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        patches = current.patches
    )

    is ChannelEvent.Request.Cancel -> current.cancelInstallation()

    is ChannelEvent.ToolInstanceChanged -> ChannelState.PatchVerifying(
        channel = event.toolInstance.channel,
        tool = event.toolInstance.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        patches = current.patches
    )

    else -> current
}

/**
 * A successful patch run goes straight to CheckingInstantUpdateEligibility with the patched
 * directory, skipping Verifying and Unpacking; a failed run falls back to a full download.
 */
private fun patching(current: ChannelState.Patching, event: ChannelEvent): State = when (event) {
    is ChannelEvent.PatchingFailed -> ChannelState.Downloading(
        channel = current.channel,
        tool = current.tool as EphemeralTool,
        changeOptions = current.changeOptions,
        build = current.build
    )

    is ChannelEvent.PatchingSuccessful -> ChannelState.CheckingInstantUpdateEligibility(
        channel = current.channel,
        tool = current.tool as EphemeralTool,
        changeOptions = current.changeOptions,
        build = current.build,
        unpackedToolDirectory = event.directory
    )

    is ChannelEvent.Request.Cancel -> current.cancelInstallation()

    is ChannelEvent.ToolInstanceChanged -> ChannelState.Patching(
        channel = event.toolInstance.channel,
        tool = event.toolInstance.tool,
        changeOptions = current.changeOptions,
        build = current.build,
        patches = current.patches
    )

    else -> current
}

/**
 * Every outcome returns to Idle: only Completed takes the event's channel and tool, while Failed
 * and Cancel keep the current ones.
 */
private fun applyingConfigurator(current: ChannelState.ApplyingConfigurator, event: ChannelEvent): State = when (event) {
    is ChannelEvent.Completed -> {
        ChannelState.Idle(
            channel = event.channel,
            tool = event.tool,
            changeOptions = current.changeOptions
        )
    }

    is ChannelEvent.Failed -> {
        ChannelState.Idle(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions
        )
    }

    is ChannelEvent.Request.Cancel -> {
        ChannelState.Idle(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions
        )
    }

    is ChannelEvent.ToolInstanceChanged -> {
        // The configurator is kept across an instance change.
        ChannelState.ApplyingConfigurator(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions,
            configurator = current.configurator
        )
    }

    else -> {
        current
    }
}

/**
 * Holds a configuration that needs the tool closed, together with the terminator that stops the
 * tool and the current restart state.
 */
private fun configurationPending(current: ChannelState.ConfigurationPending, event: ChannelEvent): State = when (event) {
    is ChannelEvent.ConfigurationOnClosedToolRequired -> {
        // A repeated request with the same termination purpose is ignored. A different one
        // replaces terminator and configurator but keeps the restart state, so stopping that is
        // already under way is not reset.
        if (current.terminator.isTerminationPurposeEqual(event.terminator)) {
            current
        } else {
            ChannelState.ConfigurationPending(
                channel = current.channel,
                tool = current.tool,
                changeOptions = current.changeOptions,
                restartState = current.restartState,
                terminator = event.terminator,
                configurator = event.configurator
            )
        }
    }

    is ChannelEvent.ToolInstanceChanged -> {
        ChannelState.ConfigurationPending(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions,
            restartState = current.restartState,
            terminator = current.terminator,
            configurator = current.configurator
        )
    }

    is ChannelEvent.Request.StopToUpdate -> {
        // StopToUpdate records ToolIsStopping with the event's force flag.
        ChannelState.ConfigurationPending(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions,
            restartState = ChannelState.SupportRestart.State.ToolIsStopping(event.force),
            terminator = current.terminator,
            configurator = current.configurator
        )
    }

    is ChannelEvent.RestartStateChanged -> {
        // RestartStateChanged replaces only the restart state; the event's reason is not used
        // here.
        ChannelState.ConfigurationPending(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions,
            restartState = event.state,
            terminator = current.terminator,
            configurator = current.configurator
        )
    }

    else -> {
        current
    }
}

// The transitions of each state, as channelStateMachine registers them. A state takes only the
// events listed here; a queued event waits until a state takes it.
private fun configurePrepareInstallation(state: StateMachine.StateBuilder<State.PrepareInstallation, State, ChannelEvent>) {
  // Each handler lambda runs with the state as receiver and the event as it, so this is passed as
  // the current state.
  state.on<ChannelEvent.Request.Install> { prepareInstallationInstall(this, it) }
  state.on<ChannelEvent.Failed> { prepareInstallationFailed(this, it) }
}

private fun configurePrepareInstallationWithoutFeed(state: StateMachine.StateBuilder<State.PrepareInstallationWithoutFeed, State, ChannelEvent>) {
  state.on<ChannelEvent.Request.Install> { withoutFeedInstall(this, it) }
  state.on<ChannelEvent.Failed> { withoutFeedFailed(this, it) }
}

private fun configureIdle(state: StateMachine.StateBuilder<ChannelState.Idle, State, ChannelEvent>) {
  state.on<ChannelEvent.ToolInstanceChanged> { idleToolInstanceChanged(this, it) }
  state.on<ChannelEvent.ToolInstanceChangeRequired> { idleToolInstanceChangeRequired(this, it) }
  state.on<ChannelEvent.Refresh> { idleOnRefresh(this, it) }
  state.on<ChannelEvent.ConfigurationRequired> { idleOnConfigurationRequired(this, it) }
  state.on<ChannelEvent.ConfigurationOnClosedToolRequired> { idleOnConfigurationOnClosedToolRequired(this, it) }
  state.on<ChannelEvent.Completed> { idleOnCompleted(this, it) }
  state.on<ChannelEvent.Request.Update> { idleOnUpdateRequested(this, it) }
  state.on<ChannelEvent.Request.UpdateToSkipped> { idleOnUpdateToSkippedRequested(this, it) }
  state.on<ChannelEvent.Request.UpdateTo> { idleOnUpdateToRequested(this, it) }
  state.on<ChannelEvent.Request.Downgrade> { idleOnDowngradeRequested(this, it) }
  state.on<ChannelEvent.Request.Uninstall> { idleOnUninstallRequested(this, it) }
  state.on<ChannelEvent.Request.ResetSettings> { idleOnResetSettingsRequested(this, it) }
  state.on<ChannelEvent.Abandon> { idleOnAbandon(this, it) }
  // Uninstalled is taken directly in Idle, and also in Uninstalling, Downloading, UpdatePending
  // and PatchDownloading.
  state.on<ChannelEvent.Uninstalled> { ChannelState.Uninstalled(channel, tool) }
}

private fun configureCheckingForUpdates(state: StateMachine.StateBuilder<ChannelState.CheckingForUpdates, State, ChannelEvent>) {
  state.on<ChannelEvent.Refreshed> { checkingForUpdatesOnRefreshed(this, it) }
  state.on<ChannelEvent.Request.Cancel> { checkingForUpdatesOnCancel(this, it) }
}

private fun configureRefreshing(state: StateMachine.StateBuilder<ChannelState.Refreshing, State, ChannelEvent>) {
  state.on<ChannelEvent.Refresh> { refreshingOnRefresh(this, it) }
  state.on<ChannelEvent.Refreshed> { refreshingOnRefreshed(this, it) }
  state.on<ChannelEvent.DirectoryMissing> { refreshingOnDirectoryMissing(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { refreshingOnToolInstanceChanged(this, it) }
}

private fun configureInitial(state: StateMachine.StateBuilder<ChannelState.Initial, State, ChannelEvent>) {
  state.on<ChannelEvent.Recovery> { initialOnRecovery(this, it) }
  state.on<ChannelEvent.Refresh> { initialOnRefresh(this, it) }
  state.on<ChannelEvent.Detected> { initialOnDetected(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { initialOnToolInstanceChanged(this, it) }
}

private fun configureRecovering(state: StateMachine.StateBuilder<ChannelState.Recovering, State, ChannelEvent>) {
  state.on<ChannelEvent.Failed> { recoveringOnFailed(this, it) }
  state.on<ChannelEvent.ResumeInstallation> { recoveringOnResumeInstallation(this, it) }
}

private fun configurePreinstalling(state: StateMachine.StateBuilder<ChannelState.Preinstalling, State, ChannelEvent>) {
  state.on<ChannelEvent.Preinstalled> { preinstallingOnPreinstalled(this, it) }
  state.on<ChannelEvent.Failed> { preinstallingOnFailed(this, it) }
}

private fun configureDownloading(state: StateMachine.StateBuilder<ChannelState.Downloading, State, ChannelEvent>) {
  state.on<ChannelEvent.Downloaded> { downloadingOnDownloaded(this, it) }
  state.on<ChannelEvent.InstallFailed> { downloadingOnInstallFailed(this, it) }
  state.on<ChannelEvent.Request.Cancel> { downloadingOnCancel(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { downloadingOnToolInstanceChanged(this, it) }
  state.on<ChannelEvent.Uninstalled> { ChannelState.Uninstalled(channel, tool) }
}

private fun configureVerifying(state: StateMachine.StateBuilder<ChannelState.Verifying, State, ChannelEvent>) {
  state.on<ChannelEvent.VerificationFailed> { verifyingOnVerificationFailed(this, it) }
  state.on<ChannelEvent.Request.Cancel> { verifyingOnCancel(this, it) }
  state.on<ChannelEvent.VerificationSuccessful> { verifyingOnVerificationSuccessful(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { verifyingOnToolInstanceChanged(this, it) }
}

private fun configureUnpacking(state: StateMachine.StateBuilder<ChannelState.Unpacking, State, ChannelEvent>) {
  state.on<ChannelEvent.InstallFailed> { unpackingOnInstallFailed(this, it) }
  state.on<ChannelEvent.Request.Cancel> { unpackingOnCancel(this, it) }
  state.on<ChannelEvent.Unpacked> { unpackingOnUnpacked(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { unpackingOnToolInstanceChanged(this, it) }
}

private fun configureBackupVerifying(state: StateMachine.StateBuilder<ChannelState.BackupVerifying, State, ChannelEvent>) {
  state.on<ChannelEvent.VerificationFailed> { backupVerifyingOnVerificationFailed(this, it) }
  state.on<ChannelEvent.VerificationSuccessful> { backupVerifyingOnVerificationSuccessful(this, it) }
  state.on<ChannelEvent.Request.Cancel> { backupVerifyingOnCancel(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { backupVerifyingOnToolInstanceChanged(this, it) }
}

private fun configureCheckingInstantUpdateEligibility(state: StateMachine.StateBuilder<ChannelState.CheckingInstantUpdateEligibility, State, ChannelEvent>) {
  // These transitions are properties: the getter runs with this state as receiver, and the lambda
  // it returns is called with the event.
  state.on<ChannelEvent.Eligible> { eligibleToPreparing(it) }
  state.on<ChannelEvent.NotEligible> { notEligibleToInstalling(it) }
}

private fun configurePreparingForInstantUpdate(state: StateMachine.StateBuilder<ChannelState.PreparingForInstantUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.PreparedForInstantUpdate> { preparedToConfiguring(it) }
  state.on<ChannelEvent.InstantUpdateFailed> { instantUpdateFailedWhilePreparing(it) }
  state.on<ChannelEvent.Request.Cancel> { cancelWhilePreparing(it) }
}

private fun configureConfiguringForInstantUpdate(state: StateMachine.StateBuilder<ChannelState.ConfiguringForInstantUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Completed> { completedToPending(it) }
  state.on<ChannelEvent.InstantUpdateFailed> { configuringFailed(it) }
  state.on<ChannelEvent.Request.Cancel> { configuringCancelled(it) }
}

private fun configurePendingInstantUpdate(state: StateMachine.StateBuilder<ChannelState.PendingInstantUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Request.Update> { pendingToPerforming(it) }
  state.on<ChannelEvent.UninstallFailed> { uninstallFailedWhilePending(it) }
  state.on<ChannelEvent.RestartStateChanged> { restartStateChangedWhilePending(it) }
  state.on<ChannelEvent.Request.StopToUpdate> { stopToUpdateWhilePending(it) }
  state.on<ChannelEvent.InstantUpdateFailed> { instantUpdateFailedWhilePending(it) }
}

private fun configurePerformingInstantUpdate(state: StateMachine.StateBuilder<ChannelState.PerformingInstantUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Installed> { installedWhilePerforming(it) }
  state.on<ChannelEvent.InstantUpdateFailed> { instantUpdateFailedWhilePerforming(it) }
  state.on<ChannelEvent.Request.Cancel> { cancelWhilePerforming(it) }
}

private fun configureCancelingInstantUpdate(state: StateMachine.StateBuilder<ChannelState.CancelingInstantUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Unpacked> { unpackedWhileCanceling(it) }
  state.on<ChannelEvent.InstallFailed> { installFailedWhileCanceling(it) }
}

private fun configureInstalling(state: StateMachine.StateBuilder<ChannelState.Installing, State, ChannelEvent>) {
  state.on<ChannelEvent.InstallFailed> { installFailedWhileInstalling(it) }
  state.on<ChannelEvent.UninstallFailed> { uninstallFailedWhileInstalling(it) }
  state.on<ChannelEvent.Request.Cancel> { cancelWhileInstalling(it) }
  state.on<ChannelEvent.Copied> { copiedWhileInstalling(it) }
  state.on<ChannelEvent.ToolInstanceChanged> { toolInstanceChangedWhileInstalling(it) }
}

private fun configureSelfUpdate(state: StateMachine.StateBuilder<ChannelState.SelfUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Failed> { failedWhileSelfUpdate(it) }
}

private fun configureSelfUpdatePending(state: StateMachine.StateBuilder<ChannelState.SelfUpdatePending, State, ChannelEvent>) {
  state.on<ChannelEvent.WaitForUserAction> { waitForUserActionWhileSelfUpdatePending(it) }
  state.on<ChannelEvent.Request.Update> { updateRequestedWhileSelfUpdatePending(it) }
  state.on<ChannelEvent.ToolInstanceChanged> { toolInstanceChangedWhileSelfUpdatePending(it) }
  state.on<ChannelEvent.Refresh> { refreshWhileSelfUpdatePending(it) }
}

private fun configureRefreshingPendingSelfUpdate(state: StateMachine.StateBuilder<ChannelState.RefreshingPendingSelfUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.ToolInstanceChanged> { toolInstanceChangedWhileRefreshingSelfUpdate(it) }
  // Completed returns to SelfUpdatePending under the event's channel and tool. Refreshed hands the
  // unpacked directory to CancellingPendingUpdate with the refreshed changeOptions, giving up the
  // pending self-update.
  state.on<ChannelEvent.Completed> { refreshingPendingSelfUpdate(this, it) }
  state.on<ChannelEvent.Refreshed> { refreshingPendingSelfUpdate(this, it) }
  state.on<ChannelEvent.Request.Update> { refreshingPendingSelfUpdate(this, it) }
}

private fun configureConfiguringAfterInstall(state: StateMachine.StateBuilder<ChannelState.ConfiguringAfterInstall, State, ChannelEvent>) {
  state.on<ChannelEvent.Failed> { configuringAfterInstall(this, it) }
  state.on<ChannelEvent.Installed> { configuringAfterInstall(this, it) }
  state.on<ChannelEvent.Request.Cancel> { configuringAfterInstall(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { configuringAfterInstall(this, it) }
}

private fun configureConfiguringAfterUpdate(state: StateMachine.StateBuilder<ChannelState.ConfiguringAfterUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Failed> { configuringAfterUpdate(this, it) }
  state.on<ChannelEvent.Installed> { configuringAfterUpdate(this, it) }
  state.on<ChannelEvent.Request.Cancel> { configuringAfterUpdate(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { configuringAfterUpdate(this, it) }
}

private fun configureUpdatePending(state: StateMachine.StateBuilder<ChannelState.UpdatePending, State, ChannelEvent>) {
  state.on<ChannelEvent.Failed> { updatePending(this, it) }
  state.on<ChannelEvent.Refresh> { updatePending(this, it) }
  state.on<ChannelEvent.Request.Cancel> { updatePending(this, it) }
  state.on<ChannelEvent.Request.StopToUpdate> { updatePending(this, it) }
  state.on<ChannelEvent.Request.Update> { updatePending(this, it) }
  state.on<ChannelEvent.RestartStateChanged> { updatePending(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { updatePending(this, it) }
  state.on<ChannelEvent.UninstallFailed> { updatePending(this, it) }
  state.on<ChannelEvent.Uninstalled> { ChannelState.Uninstalled(channel, tool) }
}

private fun configureRefreshingPendingToolUpdate(state: StateMachine.StateBuilder<ChannelState.RefreshingPendingToolUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Completed> { refreshingPendingToolUpdate(this, it) }
  state.on<ChannelEvent.Refreshed> { refreshingPendingToolUpdate(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { refreshingPendingToolUpdate(this, it) }
}

private fun configureCancellingPendingUpdate(state: StateMachine.StateBuilder<ChannelState.CancellingPendingUpdate, State, ChannelEvent>) {
  state.on<ChannelEvent.Completed> { cancellingPendingUpdate(this, it) }
  state.on<ChannelEvent.Request.Cancel> { cancellingPendingUpdate(this, it) }
}

private fun configurePatchDownloading(state: StateMachine.StateBuilder<ChannelState.PatchDownloading, State, ChannelEvent>) {
  state.on<ChannelEvent.Downloaded> { patchDownloading(this, it) }
  state.on<ChannelEvent.Failed> { patchDownloading(this, it) }
  state.on<ChannelEvent.Request.Cancel> { patchDownloading(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { patchDownloading(this, it) }
  state.on<ChannelEvent.Uninstalled> { ChannelState.Uninstalled(channel, tool) }
}

private fun configurePatchVerifying(state: StateMachine.StateBuilder<ChannelState.PatchVerifying, State, ChannelEvent>) {
  state.on<ChannelEvent.Request.Cancel> { patchVerifying(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { patchVerifying(this, it) }
  state.on<ChannelEvent.VerificationFailed> { patchVerifying(this, it) }
  state.on<ChannelEvent.VerificationSuccessful> { patchVerifying(this, it) }
}

private fun configurePatching(state: StateMachine.StateBuilder<ChannelState.Patching, State, ChannelEvent>) {
  state.on<ChannelEvent.PatchingFailed> { patching(this, it) }
  state.on<ChannelEvent.PatchingSuccessful> { patching(this, it) }
  state.on<ChannelEvent.Request.Cancel> { patching(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { patching(this, it) }
}

private fun configureApplyingConfigurator(state: StateMachine.StateBuilder<ChannelState.ApplyingConfigurator, State, ChannelEvent>) {
  state.on<ChannelEvent.Completed> { applyingConfigurator(this, it) }
  state.on<ChannelEvent.Failed> { applyingConfigurator(this, it) }
  state.on<ChannelEvent.Request.Cancel> { applyingConfigurator(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { applyingConfigurator(this, it) }
}

private fun configureConfigurationPending(state: StateMachine.StateBuilder<ChannelState.ConfigurationPending, State, ChannelEvent>) {
  state.on<ChannelEvent.ConfigurationOnClosedToolRequired> { configurationPending(this, it) }
  state.on<ChannelEvent.Request.StopToUpdate> { configurationPending(this, it) }
  state.on<ChannelEvent.RestartStateChanged> { configurationPending(this, it) }
  state.on<ChannelEvent.ToolInstanceChanged> { configurationPending(this, it) }
}

private fun configureResettingSettings(state: StateMachine.StateBuilder<ChannelState.ResettingSettings, State, ChannelEvent>) {
  // A settings reset finishes in Idle under the event's channel and tool and keeps this state's
  // changeOptions.
  state.on<ChannelEvent.Completed> { ChannelState.Idle(it.channel, it.tool, changeOptions) }
}

private fun configureUninstalling(state: StateMachine.StateBuilder<ChannelState.Uninstalling, State, ChannelEvent>) {
  state.on<ChannelEvent.Uninstalled> { ChannelState.Uninstalled(channel, tool) }
  // A failed uninstall goes back to Idle with channel, tool and changeOptions unchanged.
  state.on<ChannelEvent.UninstallFailed> { ChannelState.Idle(channel, tool, changeOptions) }
  // Instance changes are taken and ignored while uninstalling.
  state.on<ChannelEvent.ToolInstanceChanged> { this }
}

private fun configureUpdateFailed(state: StateMachine.StateBuilder<ChannelState.UpdateFailed, State, ChannelEvent>) {
  // A postponed update writes the event's failedUpdate into the channel's update filter and then
  // refreshes.
  state.on<ChannelEvent.UpdatePostponed> { ChannelState.Refreshing(channel.copy(updateFilter = channel.updateFilter.copy(failedUpdate = it.failedUpdate)), tool, changeOptions) }
}
