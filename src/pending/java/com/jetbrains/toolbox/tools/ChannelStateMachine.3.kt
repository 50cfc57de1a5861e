package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.tinylog.kotlin.Logger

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
        Logger.info("User initiated installation of Toolbox App ${current.build.version.name}, starting applying the update...")
        // A user request skips the refresh and applies the self-update at once. The tool must be
        // an EphemeralTool here, or the cast throws.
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
 * Failed and Cancel are handled alike: both return to Refreshing with the current instance, while
 * Installed refreshes with the newly installed one.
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
            // Unlike ConfiguringAfterUpdate, no previous instance is recorded here.
            ChannelState.ConfiguringAfterInstall(
                channel = event.toolInstance.channel,
                tool = event.toolInstance.tool,
                changeOptions = current.changeOptions
            )
        }

        else -> current
    }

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
        // previousTool is taken from the state being replaced, so after two instance changes it
        // holds the instance from the first change, not the one from before the update.
        ChannelState.ConfiguringAfterUpdate(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = current.changeOptions,
            previousToolInstance = current.toToolInstance()
        )
    }

    else -> current
}

/**
 * UninstallFailed replaces only the reason. RestartStateChanged replaces both reason and restart
 * state. StopToUpdate keeps the reason and marks the tool as stopping. Request.Update casts the
 * tool to EphemeralTool, which throws for any other tool.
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
        // Refresh keeps build, directory, reason and restartState so a later Completed can restore
        // UpdatePending unchanged.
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
        // Cancelling keeps only the directory; build, reason and restartState are dropped.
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
        restartState = ChannelState.SupportRestart.State.ToolIsStopping(),
    )

    else -> current
}

/**
 * Completed means the pending update still stands and returns to UpdatePending with the same
 * build, reason and restart state. Refreshed drops the build and cancels the pending update,
 * keeping only its directory.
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
 * Only Completed leaves this state. Every other event, instance changes included, is ignored until
 * the cancellation finishes.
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
 * Downloaded pairs each patch with a file by position through zip, which stops at the shorter
 * list: 3 patches and 2 files give 2 pairs and drop the third patch. Failed falls back to a full
 * Downloading of the same build instead of ending the update, and the cast requires the tool to be
 * an EphemeralTool or it throws.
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
        // Only a changed updateFilter abandons the patch download and goes back to Refreshing. Any
        // other channel change keeps downloading the same build and patches.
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
 * A failed verification does not end the update; it restarts from a full Downloading of the same
 * build.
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
 * A patching failure also falls back to a full download. Success moves on with the directory
 * reported by the event, not one held by this state.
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
 * Every outcome ends in Idle. Only Completed takes the channel and tool from the event; Failed and
 * Cancel keep the current ones.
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

private fun configurationPending(current: ChannelState.ConfigurationPending, event: ChannelEvent): State = when (event) {
    is ChannelEvent.ConfigurationOnClosedToolRequired -> {
        // A terminator with the same purpose leaves the state untouched, keeping the existing
        // configurator. A different purpose replaces both terminator and configurator but keeps
        // restartState.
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
        // ToolIsStopping stays in place until a RestartStateChanged event overwrites it.
        ChannelState.ConfigurationPending(
            channel = current.channel,
            tool = current.tool,
            changeOptions = current.changeOptions,
            restartState = ChannelState.SupportRestart.State.ToolIsStopping(),
            terminator = current.terminator,
            configurator = current.configurator
        )
    }

    is ChannelEvent.RestartStateChanged -> {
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
