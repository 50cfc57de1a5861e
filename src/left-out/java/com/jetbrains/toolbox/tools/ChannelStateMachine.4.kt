/*
 * Builds the channel lifecycle as a transition table: each state block lists the event types it
 * accepts and returns the next state. A handler runs with the current state as its receiver, so
 * channel, tool and changeOptions refer to that state, and `given` is the incoming event.
 * Returning `this` keeps the current state as it is. One path leads from Initial to Idle on
 * Detected. The install path runs from PrepareInstallation through Preinstalling, Downloading and
 * Verifying to Installing. Failures fall back to Uninstalled, UpdateFailed or Idle, depending on
 * the state.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

/**
 * Each call constructs a new StateMachine from this block, so callers calling it more than once
 * get separate machine objects.
 */
fun channelStateMachine() = StateMachine {
    // The feed and feedless prepare states handle the same two events in the same way, so having a
    // feed does not change the next state here.
    state<State.PrepareInstallation> {
        on<ChannelEvent.Request.Install> {
            ChannelState.Preinstalling(channel, tool, changeOptions)
        }

        on<ChannelEvent.Failed> {
            // A failure before preinstalling ends in Uninstalled, which carries no change options.
            ChannelState.Uninstalled(channel, tool)
        }
    }

    state<State.PrepareInstallationWithoutFeed> {
        on<ChannelEvent.Request.Install> {
            ChannelState.Preinstalling(channel, tool, changeOptions)
        }

        on<ChannelEvent.Failed> {
            ChannelState.Uninstalled(channel, tool)
        }
    }

    state<ChannelState.Idle> {
        // Only the tool is replaced by the event's tool; the channel and change options stay those
        // of the current Idle state.
        on<ChannelEvent.ToolInstanceChanged> { given ->
            ChannelState.Idle(channel, given.tool, changeOptions)
        }

        on<ChannelEvent.ToolInstanceChangeRequired> {
            // The required change is acknowledged by keeping the same state; nothing in this table
            // acts on it.
            this
        }

        on<ChannelEvent.Refresh> {
            ChannelState.Refreshing(channel, tool, changeOptions)
        }

        on<ChannelEvent.ConfigurationRequired> { given ->
            ChannelState.ConfigurationPending(channel, tool, changeOptions, given.configurator)
        }

        on<ChannelEvent.ConfigurationOnClosedToolRequired> { given ->
            ChannelState.ConfigurationPending(channel, tool, changeOptions, given.configurator)
        }

        on<ChannelEvent.Completed> { given ->
            ChannelState.Idle(given.channel, given.tool, changeOptions)
        }

        on<ChannelEvent.Request.Update> {
            // Update, UpdateToSkipped, UpdateTo and Downgrade all move to Downloading with
            // identical fields, so this table does not tell them apart.
            ChannelState.Downloading(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.UpdateToSkipped> {
            ChannelState.Downloading(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.UpdateTo> {
            ChannelState.Downloading(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.Downgrade> {
            ChannelState.Downloading(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.Uninstall> {
            ChannelState.Uninstalling(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.ResetSettings> {
            ChannelState.ResettingSettings(channel, tool, changeOptions)
        }

        on<ChannelEvent.Abandon> {
            // Abandon discards the change options, because Uninstalled takes only channel and
            // tool.
            ChannelState.Uninstalled(channel, tool)
        }
    }

    state<ChannelState.CheckingForUpdates> {
        // Unlike Refreshing, this path passes null for both the change options and the fourth
        // argument of Refreshed.
        on<ChannelEvent.Refreshed> { given ->
            ChannelState.Refreshed(given.channel, given.tool, null, null)
        }

        on<ChannelEvent.Request.Cancel> {
            // Cancel here resets the options to ChangeOptions(false) instead of keeping the
            // current ones.
            ChannelState.Idle(channel, tool, ChannelState.ChangeOptions(false))
        }
    }

    // On Refreshed, check throws IllegalStateException naming both ids when the event's channel id
    // differs from the current one. A repeated Refresh or a ToolInstanceChanged leaves the state
    // unchanged.
    state<ChannelState.Refreshing> {
        on<ChannelEvent.Refresh> {
            this
        }

        on<ChannelEvent.Refreshed> { given ->
            check(channel.id == given.channel.id) {
                "channel refresh returned invalid channel ${given.channel.id} instead of ${channel.id}"
            }

            // When ignoreAutoContinue is set, the refreshed channel and tool are adopted and the
            // state returns to Idle without continuing.
            if (changeOptions.ignoreAutoContinue) {
                ChannelState.Idle(given.channel, given.tool, changeOptions)
            } else {
                ChannelState.Refreshed(given.channel, given.tool, changeOptions, null)
            }
        }

        on<ChannelEvent.DirectoryMissing> { given ->
            ChannelState.Missing(given.channel, given.tool, changeOptions)
        }

        on<ChannelEvent.ToolInstanceChanged> {
            this
        }
    }

    // Refresh and ToolInstanceChanged keep Initial as it is. Detected takes channel and tool from
    // the event and starts Idle with ChangeOptions(false).
    state<ChannelState.Initial> {
        on<ChannelEvent.Recovery> {
            ChannelState.Recovering(channel, tool)
        }

        on<ChannelEvent.Refresh> {
            this
        }

        on<ChannelEvent.Detected> { given ->
            ChannelState.Idle(given.channel, given.tool, ChannelState.ChangeOptions(false))
        }

        on<ChannelEvent.ToolInstanceChanged> {
            this
        }
    }

    // Recovery either gives up to Uninstalled or resumes directly at Downloading, with no
    // Preinstalling step.
    state<ChannelState.Recovering> {
        on<ChannelEvent.Failed> {
            ChannelState.Uninstalled(channel, tool)
        }

        on<ChannelEvent.ResumeInstallation> {
            ChannelState.Downloading(channel, tool, changeOptions)
        }
    }

    state<ChannelState.Preinstalling> {
        on<ChannelEvent.Preinstalled> {
            ChannelState.Downloading(channel, tool, changeOptions)
        }

        on<ChannelEvent.Failed> {
            ChannelState.Uninstalled(channel, tool)
        }
    }

    // Cancel during Downloading or Verifying returns to Idle and keeps the current change options.
    state<ChannelState.Downloading> {
        on<ChannelEvent.Downloaded> {
            ChannelState.Verifying(channel, tool, changeOptions)
        }

        on<ChannelEvent.InstallFailed> {
            // InstallFailed here and VerificationFailed in Verifying both lead to UpdateFailed
            // with unchanged options.
            ChannelState.UpdateFailed(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.Cancel> {
            ChannelState.Idle(channel, tool, changeOptions)
        }

        on<ChannelEvent.ToolInstanceChanged> {
            this
        }
    }

    state<ChannelState.Verifying> {
        on<ChannelEvent.VerificationFailed> {
            ChannelState.UpdateFailed(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.Cancel> {
            ChannelState.Idle(channel, tool, changeOptions)
        }

        on<ChannelEvent.VerificationSuccessful> {
            ChannelState.Installing(channel, tool, changeOptions)
        }

        on<ChannelEvent.ToolInstanceChanged> {
            this
        }
    }

    state<ChannelState.ConfigurationPending> {
        // Completed carries the pending configurator into ApplyingConfigurator. Failed and Cancel
        // both return to Idle without it.
        on<ChannelEvent.Completed> {
            ChannelState.ApplyingConfigurator(channel, tool, changeOptions, configurator)
        }

        on<ChannelEvent.Failed> {
            ChannelState.Idle(channel, tool, changeOptions)
        }

        on<ChannelEvent.Request.Cancel> {
            ChannelState.Idle(channel, tool, changeOptions)
        }
    }

    state<ChannelState.ResettingSettings> {
        // channel and tool come from the completed event, the change options are kept
        on<ChannelEvent.Completed> { given ->
            ChannelState.Idle(
                given.channel,
                given.tool,
                changeOptions,
            )
        }
    }

    state<ChannelState.Uninstalling> {
        // Success drops the change options, while UninstallFailed goes back to Idle and keeps
        // them.
        on<ChannelEvent.Uninstalled> {
            ChannelState.Uninstalled(
                channel,
                tool,
            )
        }

        on<ChannelEvent.UninstallFailed> {
            ChannelState.Idle(
                channel,
                tool,
                changeOptions
            )
        }

        on<ChannelEvent.ToolInstanceChanged> {
            this
        }
    }

    state<ChannelState.UpdateFailed> {
        // Copies the channel with only updateFilter.failedUpdate replaced by the event's value,
        // then goes back to Refreshing. For example, if given.failedUpdate is u, every other field
        // of the channel and its filter stays the same, and the refresh runs with failedUpdate =
        // u.
        on<ChannelEvent.UpdatePostponed> { given ->
            ChannelState.Refreshing(
                channel.copy(
                    updateFilter = channel.updateFilter.copy(
                        failedUpdate = given.failedUpdate
                    )
                ),
                tool,
                changeOptions
            )
        }
    }
}
