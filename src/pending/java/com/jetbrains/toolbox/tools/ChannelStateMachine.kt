package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolUpdate
import org.tinylog.kotlin.Logger

private fun idleOnRefresh(s: ChannelState.Idle, e: ChannelEvent.Refresh) =
  ChannelState.Refreshing(s.channel, s.tool, s.changeOptions)

private fun idleOnConfigurationRequired(s: ChannelState.Idle, e: ChannelEvent.ConfigurationRequired) =
  ChannelState.ApplyingConfigurator(s.channel, s.tool, s.changeOptions, e.configurator)

private fun idleOnConfigurationOnClosedToolRequired(s: ChannelState.Idle, e: ChannelEvent.ConfigurationOnClosedToolRequired) =
  if (s.tool.buildNumber == e.buildNumber) {
    ChannelState.ConfigurationPending(s.channel, s.tool, s.changeOptions, ChannelState.SupportRestart.State.Idle, e.terminator, e.configurator)
  }
  else {
    Logger.info { "Dropping enterprise reconfiguration as the tools has beed updated on its own and update can be out-dated" }
    s
  }

/**
 * Completed carries nothing to act on while idle.
 */
private fun idleOnCompleted(s: ChannelState.Idle, e: ChannelEvent.Completed): ChannelState = s

private fun idleOnUpdateRequested(s: ChannelState.Idle, e: ChannelEvent.Request.Update) =
  s.updateTo(s.changeOptions.update, true)

private fun idleOnUpdateToSkippedRequested(s: ChannelState.Idle, e: ChannelEvent.Request.UpdateToSkipped) =
  s.updateTo(s.changeOptions.skippedUpdate)

private fun idleOnUpdateToRequested(s: ChannelState.Idle, e: ChannelEvent.Request.UpdateTo) =
  s.updateTo(ToolUpdate.Full(e.toolBuild))

/**
 * With no downgrade option, Idle is returned unchanged. Otherwise the current build number is
 * appended to the skipped list, so the automatic update filter will not offer it again after the
 * downgrade.
 */
private fun idleOnDowngradeRequested(s: ChannelState.Idle, e: ChannelEvent.Request.Downgrade) =
  s.changeOptions.downgrade?.let { downgrade ->
    val skippingVersionSoAutomaticUpdateCannotBringYouBack = s.channel.copy(
      updateFilter = s.channel.updateFilter.copy(skipped = (s.channel.updateFilter.skipped + s.tool.buildNumber).toMutableList())
    )
    // A backup entry whose build number equals the downgrade target's build id is reused. Only
    // when there is no such entry is the build downloaded again.
    val backup = s.channel.backupOptions.entries.find { it.buildNumber == downgrade.build.build.id }?.directory
    if (backup != null) {
      ChannelState.BackupVerifying(skippingVersionSoAutomaticUpdateCannotBringYouBack, s.tool, s.changeOptions, downgrade.build, backup)
    }
    else {
      ChannelState.Downloading(skippingVersionSoAutomaticUpdateCannotBringYouBack, s.tool, s.changeOptions, downgrade.build)
    }
  } ?: s

private fun idleOnUninstallRequested(s: ChannelState.Idle, e: ChannelEvent.Request.Uninstall) =
  ChannelState.Uninstalling(s.channel, s.tool, s.changeOptions)

private fun idleOnResetSettingsRequested(s: ChannelState.Idle, e: ChannelEvent.Request.ResetSettings) =
  ChannelState.ResettingSettings(s.channel, s.tool, s.changeOptions)

private fun idleOnAbandon(s: ChannelState.Idle, e: ChannelEvent.Abandon) =
  ChannelState.Abandoned(s.channel, s.tool)


private fun checkingForUpdatesOnRefreshed(s: ChannelState.CheckingForUpdates, e: ChannelEvent.Refreshed) =
  ChannelState.Idle(s.channel, s.tool, e.changeOptions).updateTo(e.changeOptions.update)

private fun checkingForUpdatesOnCancel(s: ChannelState.CheckingForUpdates, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()


/**
 * Each extra Refresh while refreshing bumps requestNumber, for example from 1 to 2, instead of
 * starting a second refresh.
 */
private fun refreshingOnRefresh(s: ChannelState.Refreshing, e: ChannelEvent.Refresh) = s.copy(requestNumber = s.requestNumber + 1)

private fun refreshingOnRefreshed(s: ChannelState.Refreshing, e: ChannelEvent.Refreshed) =
  ChannelState.Idle(e.toolInstance.channel, e.toolInstance.tool, e.changeOptions)

private fun refreshingOnDirectoryMissing(s: ChannelState.Refreshing, e: ChannelEvent.DirectoryMissing) =
  ChannelState.Uninstalling(s.channel, s.tool, s.changeOptions, failure = false)

/**
 * A changed instance also bumps requestNumber, so the refresh reflects the new channel and tool.
 */
private fun refreshingOnToolInstanceChanged(s: ChannelState.Refreshing, e: ChannelEvent.ToolInstanceChanged) =
  s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool, requestNumber = s.requestNumber + 1)


/**
 * Only an InstalledTool leaves Initial. Any other tool ignores the event.
 */
private fun initialOnRecovery(s: ChannelState.Initial, e: ChannelEvent.Recovery) =
  if (s.tool is InstalledTool) ChannelState.Recovering(s.channel, s.tool, s.changeOptions) else s

private fun initialOnRefresh(s: ChannelState.Initial, e: ChannelEvent.Refresh) =
  if (s.tool is InstalledTool) ChannelState.Refreshing(s.channel, s.tool, s.changeOptions) else s

private fun initialOnDetected(s: ChannelState.Initial, e: ChannelEvent.Detected) =
  if (s.tool is InstalledTool) ChannelState.ConfiguringAfterInstall(s.channel, s.tool, s.changeOptions) else s

/**
 * An identical instance keeps the state. A different one restarts Initial with only channel and
 * tool, so the previous changeOptions are not carried over.
 */
private fun initialOnToolInstanceChanged(s: ChannelState.Initial, e: ChannelEvent.ToolInstanceChanged) =
  if (e.toolInstance.channel == s.channel && e.toolInstance.tool == s.tool) s else ChannelState.Initial(e.toolInstance.channel, e.toolInstance.tool)


/**
 * A failed recovery falls back to a normal refresh rather than an error state.
 */
private fun recoveringOnFailed(s: ChannelState.Recovering, e: ChannelEvent.Failed) =
  ChannelState.Refreshing(s.channel, s.tool, s.changeOptions)

private fun recoveringOnResumeInstallation(s: ChannelState.Recovering, e: ChannelEvent.ResumeInstallation) =
  ChannelState.Installing(e.channel, s.tool, s.changeOptions, e.build, e.unpackedDirectory, e.stage)


private fun preinstallingOnPreinstalled(s: ChannelState.Preinstalling, e: ChannelEvent.Preinstalled) =
  ChannelState.Idle(e.channel, e.tool, e.changeOptions)

private fun preinstallingOnFailed(s: ChannelState.Preinstalling, e: ChannelEvent.Failed) =
  ChannelState.InstallationUnsuccessful(s.channel, s.tool, e.error)


private fun downloadingOnDownloaded(s: ChannelState.Downloading, e: ChannelEvent.Downloaded) =
  ChannelState.Verifying(s.channel, s.tool, s.changeOptions, s.build, e.files.single())

private fun downloadingOnInstallFailed(s: ChannelState.Downloading, e: ChannelEvent.InstallFailed) = s.abortInstallation(e.reason)

private fun downloadingOnCancel(s: ChannelState.Downloading, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()

private fun downloadingOnToolInstanceChanged(s: ChannelState.Downloading, e: ChannelEvent.ToolInstanceChanged) =
  if (e.toolInstance.channel.updateFilter != s.channel.updateFilter) {
    ChannelState.Refreshing(e.toolInstance.channel, e.toolInstance.tool, s.changeOptions)
  }
  else {
    s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool)
  }


private fun verifyingOnVerificationFailed(s: ChannelState.Verifying, e: ChannelEvent.VerificationFailed) =
  s.abortInstallation(FailedUpdate.Reason.Failed.VerificationFailed)

private fun verifyingOnCancel(s: ChannelState.Verifying, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()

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
    ChannelState.SelfUpdatePending(s.channel, s.tool as InstalledTool, s.changeOptions, s.build, e.directory, true)
  }
  else {
    ChannelState.CheckingInstantUpdateEligibility(s.channel, s.tool, s.changeOptions, s.build, e.directory)
  }

private fun unpackingOnToolInstanceChanged(s: ChannelState.Unpacking, e: ChannelEvent.ToolInstanceChanged) =
  s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool)


private fun backupVerifyingOnVerificationFailed(s: ChannelState.BackupVerifying, e: ChannelEvent.VerificationFailed) =
  ChannelState.Downloading(s.channel, s.tool, s.changeOptions, s.build)

private fun backupVerifyingOnVerificationSuccessful(s: ChannelState.BackupVerifying, e: ChannelEvent.VerificationSuccessful) =
  ChannelState.Installing(s.channel, s.tool, s.changeOptions, s.build, s.backupDirectory)

private fun backupVerifyingOnCancel(s: ChannelState.BackupVerifying, e: ChannelEvent.Request.Cancel) = s.cancelInstallation()

private fun backupVerifyingOnToolInstanceChanged(s: ChannelState.BackupVerifying, e: ChannelEvent.ToolInstanceChanged) =
  s.copy(channel = e.toolInstance.channel, tool = e.toolInstance.tool)
