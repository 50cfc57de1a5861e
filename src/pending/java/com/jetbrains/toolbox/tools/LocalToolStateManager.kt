package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.datetime.Clock

/**
 * Each absent option becomes null; the previous failed update is read only from update, so it is
 * null when there is no update.
 */
fun ChangeOptions.toChangeOptionsDescription(): ToolDescription.ChangeOptionsDescription =
    ToolDescription.ChangeOptionsDescription(
        update?.toAvailableToolBuild(),
        skippedUpdate?.toAvailableToolBuild(),
        downgrade?.toAvailableToolBuild(),
        status,
        failedUpdate?.takeIf { update != null }
    )

/**
 * Only the build is carried over; other ToolUpdate fields are dropped.
 */
fun ToolUpdate.toAvailableToolBuild(): AvailableToolBuild = AvailableToolBuild.of(build)

/**
 * Without a notification the result is Enterprise(null).
 */
fun EnterpriseToolExtension.toEnterprise(clock: Clock) = ToolDescription.Enterprise(notification?.let {
    // isApplied becomes true once the deadline is reached, including exactly equal to now.
    ToolDescription.Enterprise.Notification(
        isExpired = (it.deadline <= clock.now()),
        deadline = it.deadline,
        description = it.description
    )
})

/**
 * Branches are checked in order, so a Terminal state is always mapped as Terminal even if it also
 * matches a later type.
 */
fun ChannelState.toDescriptionState(): ToolDescription.State {
    // The pending-update branch casts directly, so those three states must implement both
    // PendingToolUpdate and SupportRestart or it throws. In the fallback, a tool that is not an
    // InstalledTool is disabled and never animated, and Installing or Recovering is never animated
    // either.
    return when (this) {
        is ChannelState.Terminal -> ToolDescription.State.Terminal(
            title = localizableName(),
            isInstalled = false,
            isCancelable = false,
            reason = (this as? ChannelState.InstallationUnsuccessful)?.reason
        )

        is ChannelState.Uninstalling ->
            ToolDescription.State.Uninstalling(localizableName(), true, false)

        is ChannelState.RefreshingPendingToolUpdate, is ChannelState.UpdatePending, is ChannelState.PendingInstantUpdate -> ToolDescription.State.UpdatePending(
            title = localizableName(),
            isInstalled = true,
            isCancelable = this is ChannelState.UpdatePending,
            reason = (this as ChannelState.PendingToolUpdate).reason,
            restartState = (this as ChannelState.SupportRestart).restartState,
            updateVersionName = (this as ChannelState.PendingToolUpdate).build.version.name
        )

        is ChannelState.Idle, is ChannelState.SelfUpdatePending, is ChannelState.RefreshingPendingSelfUpdate ->
            ToolDescription.State.Idle(localizableName(), true, false)

        is ChannelState.Refreshing -> ToolDescription.State.Refreshing(localizableName(), true, false)
        is ChannelState.ConfigurationPending ->
            ToolDescription.State.ConfigurationPending(localizableName(), true, false, restartState)

        else ->
            ToolDescription.State.Updating(
                title = localizableName(),
                isInstalled = (tool is InstalledTool),
                isCancelable = isCancelable(),
                isLaunchable = (tool is InstalledTool && this !is ChannelState.Installing && this !is ChannelState.Recovering),
                configurator = (this as? ChannelState.ApplyingConfigurator)?.let { SingleStateFlow(localizableName()) },
                progressState = (this as? ChannelState.Measurable)?.progress
            )
    }
}

/** The states a running change can be cancelled in (those the channel state machine takes a cancel request in). */
private fun ChannelState.isCancelable(): Boolean = when (this) {
    is ChannelState.CheckingForUpdates, is ChannelState.Downloading, is ChannelState.Verifying, is ChannelState.Unpacking,
    is ChannelState.BackupVerifying, is ChannelState.PreparingForInstantUpdate, is ChannelState.ConfiguringForInstantUpdate,
    is ChannelState.PerformingInstantUpdate, is ChannelState.Installing, is ChannelState.ConfiguringAfterInstall,
    is ChannelState.ConfiguringAfterUpdate, is ChannelState.CancellingPendingUpdate, is ChannelState.PatchDownloading,
    is ChannelState.PatchVerifying, is ChannelState.Patching, is ChannelState.ApplyingConfigurator -> true
    else -> false
}

/**
 * The when has no else branch, so every new ChannelState subtype must be listed here for it to
 * compile.
 */
fun ChannelState.localizableName(): LocalizableString {
    return when (this) {
        is ChannelState.Initial -> trl("")
        is ChannelState.CheckingForUpdates,
        is ChannelState.PatchDownloading,
        is ChannelState.Downloading -> trl("Downloading…")

        is ChannelState.Idle -> trl("")
        is ChannelState.Refreshing -> trl("")
        is ChannelState.InstallationUnsuccessful -> trl("")
        is ChannelState.Installing,
        is ChannelState.PerformingInstantUpdate -> trl("Installing…")

        is ChannelState.SelfUpdate -> trl("Restarting…")
        is ChannelState.PreparingForInstantUpdate,
        is ChannelState.Configuring,
        is ChannelState.ConfiguringForInstantUpdate -> trl("Configuring…")

        is ChannelState.PatchVerifying -> trl("Verifying…")
        is ChannelState.Patching -> trl("Applying patches…")
        is ChannelState.Uninstalled -> trl("")
        is ChannelState.Uninstalling -> trl("Uninstalling…")
        is ChannelState.Unpacking -> trl("Unpacking…")
        is ChannelState.UpdatePending,
        is ChannelState.SelfUpdatePending,
        is ChannelState.PendingInstantUpdate -> trl("Update ready")

        is ChannelState.CancelingInstantUpdate,
        is ChannelState.CancellingPendingUpdate -> trl("Cancelling…")

        is ChannelState.RefreshingPendingUpdate -> trl("")
        is ChannelState.Verifying -> trl("Verifying…")
        is ChannelState.BackupVerifying -> trl("Verifying…")
        is ChannelState.ApplyingConfigurator -> trl("")
        is ChannelState.ResettingSettings -> trl("Resetting…")
        is ChannelState.ConfigurationPending -> trl("Restart to apply new settings…")
        is ChannelState.UpdateFailed -> trl("Update failed…")
        is ChannelState.Preinstalling -> trl("")
        is ChannelState.Recovering -> trl("Recovering…")
        is ChannelState.CheckingInstantUpdateEligibility -> trl("")
        is ChannelState.Abandoned -> trl("")
    }
}
