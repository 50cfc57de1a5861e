/*
 * Builds the state machine that moves one tool channel through updating, patch download,
 * verification and application, configuration, uninstalling and failure states. Each `state<...>`
 * block maps event types to handlers that receive the current state and the event. A handler
 * answers with `goto`, `forceGoto`, `cannotTransition`, or by handing off to the deferred
 * transition stored in `onTransition`. The patch path runs PatchDownloading, then PatchVerifying,
 * then Patching, then a PatchSuccessfulState entered through `enterAction`; most failures along it
 * go through `toUpdateFailed` on `pendingState`. Many handlers also fold the event into
 * `collector`, so the next state carries the event history forward.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

/**
 * Each call builds a new machine under `machineName`. A (state, event) pair with no `on<...>`
 * handler here has no transition in this definition.
 */
fun channelStateMachine(machineName: String): StateMachine<ChannelEvent, ChannelState> {
  // States are matched by their ChannelState subtype, and events inside a state by their
  // ChannelEvent subtype.
  return stateMachine(machineName) {
    // After an update, this state records failures, cancels and instance changes in `collector`.
    // On Installed it runs whatever transition `onTransition.transitionTo` holds.
    state<ChannelState.ConfiguringAfterUpdate> {
      // A failure keeps this state, records the event and passes `exit = true`.
      on<ChannelEvent.Failed> { current, event ->
        goto(current.copy(collector = current.collector.update(event)), exit = true)
      }

      on<ChannelEvent.Request.Cancel> { current, event ->
        forceGoto(current.copy(
          collector = current.collector.update(event),
          onTransition = current.onTransition.withCancel(event),
        ))
      }

      on<ChannelEvent.Installed> { current, event ->
        current.onTransition.transitionTo.transition(this, event)
      }

      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        val newState = current.copy(toolInstance = event.instance, collector = current.collector.update(event))
        // `exit = true` is passed only when `isEstablishedConnectionEvent` accepts the event. Any
        // other instance change just stores the new instance.
        if (current.isEstablishedConnectionEvent(event)) {
          goto(newState, exit = true)
        }
        else {
          goto(newState)
        }
      }
    }

    // Waits while an update is pending. Refresh, cancel, restart and stop requests are absorbed
    // here; the `isOutForUpdate` and `refreshing` flags decide which branch runs.
    state<ChannelState.UpdatePending> {
      // A repeated update request re-enters with the state unchanged.
      on<ChannelEvent.Request.Update> { current, _ ->
        forceGoto(current)
      }

      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        if (current.isEstablishedConnectionEvent(event)) {
          // When the connection is established, the state leaves with `isOutForUpdate` cleared, so
          // a later Cancel or StopToUpdate no longer sees an update in progress.
          goto(current.copy(toolInstance = event.instance, isOutForUpdate = false), exit = true)
        }
        else {
          goto(current.copy(toolInstance = event.instance))
        }
      }

      on<ChannelEvent.UninstallFailed> { current, event ->
        goto(current.toUpdateFailed(LocalizableString.raw(event.t.getErrorMessage())))
      }

      on<ChannelEvent.Failed> { current, event ->
        goto(current.toUpdateFailed(LocalizableString.raw(event.t.getErrorMessage())))
      }

      on<ChannelEvent.Refresh> { current, _ ->
        if (current.refreshing) {
          // A second Refresh while one is already running changes nothing. The flag is cleared
          // only by the Completed or Refreshed handlers of RefreshingPendingToolUpdate.
          forceGoto(current)
        }
        else {
          // Setting `refreshing` marks a refresh as running until it completes.
          goto(current.copy(refreshing = true))
        }
      }

      on<ChannelEvent.Request.Cancel> { current, event ->
        if (current.isOutForUpdate) {
          // A cancel marks the tool CONF_OUTDATED and adds the cancel to `onTransition` only while
          // an update is out. Otherwise the state stays as it is.
          goto(
            current.copy(
              toolState = ToolState.CONF_OUTDATED,
              collector = current.collector.update(event),
              onTransition = current.onTransition.withCancel(event)
            )
          )
        }
        else {
          forceGoto(current)
        }
      }

      on<ChannelEvent.RestartStateChanged> { current, event ->
        forceGoto(current.copy(restartNeeded = event.restartRequired))
      }

      on<ChannelEvent.Request.StopToUpdate> { current, _ ->
        if (!current.isOutForUpdate) {
          // With no update out, the state is kept but `clearNotifications = false` is passed. If
          // an update is out, the request is absorbed unchanged.
          goto(current, clearNotifications = false)
        }
        else {
          forceGoto(current)
        }
      }
    }

    // This state wraps `pendingState`; each handler here returns an updated copy of that pending
    // state rather than of the wrapper.
    state<ChannelState.RefreshingPendingToolUpdate> {
      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        val newState = current.pendingState.copy(toolInstance = event.instance)
        if (current.pendingState.isEstablishedConnectionEvent(event)) {
          // An established connection carries the new instance into the pending state and passes
          // `exit = true`.
          goto(newState, exit = true)
        }
        else {
          goto(newState)
        }
      }

      on<ChannelEvent.Completed> { current, _ ->
        goto(current.pendingState.copy(refreshing = false))
      }

      on<ChannelEvent.Refreshed> { current, event ->
        goto(current.pendingState.copy(
          completeToolVersionInfo = event.info,
          refreshing = false
        ))
      }
    }

    // Completion lands on `destinationState` marked CONF_OUTDATED. A further Cancel while the
    // cancel is already in progress is absorbed.
    state<ChannelState.CancellingPendingUpdate> {
      on<ChannelEvent.Completed> { current, event ->
        goto(
          current.destinationState.copy(
            toolState = ToolState.CONF_OUTDATED,
            collector = current.collector.update(event)
          )
        )
      }

      on<ChannelEvent.Request.Cancel> { current, _ ->
        forceGoto(current)
      }
    }

    // Downloading a patch. Success moves to verification; failure, cancel, or an established
    // connection during the download all end in an update failure on `pendingState`.
    state<ChannelState.PatchDownloading> {
      // Cancellation or a build mismatch both count as cancelled. For example, requested build 241
      // with actual build 242 fails even though the download itself finished.
      on<ChannelEvent.Downloaded> { current, event ->
        if (event.isCancelled || event.requestedState.toolVersion.buildNumber != event.actualState.toolVersion.buildNumber) {
          goto(current.pendingState.toUpdateFailed(LocalizableString.name("cancelled")))
        }
        else {
          // The verifying state takes its version from the requested state, and its patch
          // metadata, checksum and patch file from the actual downloaded state. It carries over
          // `onTransition` and `collector` unchanged.
          goto(PatchVerifyingState(
            ToolVersion(event.requestedState.toolVersion.baseVersion, event.requestedState.toolVersion.buildNumber),
            event.actualState.patchMetadata,
            event.requestedState.toolInstance,
            event.actualState.patchMetadata!!.newFileChecksum,
            event.actualState.patchFile,
            ToolState.UPDATING,
            cancelledByUser = false,
            onTransition = current.onTransition,
            collector = current.collector
          ))
        }
      }

      on<ChannelEvent.Failed> { current, event ->
        goto(
          current.pendingState.toUpdateFailed(
            message = if (event.isCancelled) LocalizableString.name("cancelled") else LocalizableString.raw(event.t.getErrorMessage())
          )
        )
      }

      on<ChannelEvent.Request.Cancel> { current, event ->
        current.pendingState.cancelDownload(event.syncFailure.let { if (it != null) forceGoto(it) else goto() })
      }

      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        if (current.pendingState.isEstablishedConnectionEvent(event)) {
          // A connection established mid-download builds a verifying state from the current
          // fields, with the event added to `onTransition` and `collector`. That state is then
          // immediately converted into a "cancelled" failure, so the recorded history survives
          // into the failure state.
          goto(PatchVerifyingState(
            expectedToolVersion = current.expectedToolVersion,
            installedPatches = current.installedPatches,
            toolInstance = event.instance,
            expectedPatchHash = current.expectedPatchHash,
            patchFile = current.patchFile,
            toolState = current.toolState,
            onTransition = current.onTransition.withVerify(event),
            collector = current.collector.update(event)
          ).toUpdateFailed(LocalizableString.name("cancelled")))
        }
        else {
          // Without an established connection, the download continues in the pending state with
          // only the instance and `collector` updated.
          goto(
            current.pendingState.copy(toolInstance = event.instance, collector = current.collector.update(event))
          )
        }
      }
    }

    // Verifying the downloaded patch. Success moves to Patching using the patch file from the
    // event's current state.
    state<ChannelState.PatchVerifying> {
      // For an extra-update channel, a failed verification does not fail the update. The pending
      // state is rebuilt from the event's state with `canRollbackPatch = false`.
      on<ChannelEvent.VerificationFailed> { current, event ->
        if (event.channelType.isExtraUpdate) {
          goto(current.pendingState.toChannelState(event.currentState).copy(canRollbackPatch = false))
        }
        else {
          // A regular channel fails either way. The reason is "cancelled" when the tool instance
          // changed during verification, and otherwise the exception message.
          goto(
            if (event.currentState.toolInstance != current.toolInstance) {
              current.pendingState.toUpdateFailed(LocalizableString.name("cancelled"))
            }
            else {
              current.pendingState.toUpdateFailed(LocalizableString.raw(event.t.message!!))
            }
          )
        }
      }

      on<ChannelEvent.VerificationSuccessful> { current, event ->
        goto(PatchingState(
          expectedToolVersion = current.expectedToolVersion,
          installedPatches = current.installedPatches,
          toolInstance = event.currentState.toolInstance,
          patchFile = event.currentState.patchFile!!,
          toolState = current.toolState,
          onTransition = current.onTransition,
          collector = current.collector.update(event)
        ))
      }

      on<ChannelEvent.Request.Cancel> { current, event ->
        current.pendingState.cancelDownload(event.syncFailure.let { if (it != null) forceGoto(it) else goto() })
      }

      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        if (current.pendingState.isEstablishedConnectionEvent(event)) {
          // Once the connection is established, verification is abandoned as cancelled; otherwise
          // only the instance and `collector` are refreshed.
          goto(current.pendingState.toUpdateFailed(LocalizableString.name("cancelled")))
        }
        else {
          goto(current.copy(toolInstance = event.instance, collector = current.collector.update(event)))
        }
      }
    }

    // Applying the patch. Success builds a PatchSuccessfulState with `completeToolVersion = null`
    // and returns whatever its `enterAction` produces for the new instance. A user Cancel becomes
    // a PatchFailedState flagged `cancelledByUser` and then an update failure.
    state<ChannelState.Patching> {
      // Extra-update channels fall back to the pending state without rollback; regular channels
      // fail with the exception message.
      on<ChannelEvent.PatchingFailed> { current, event ->
        if (event.channelType.isExtraUpdate) {
          goto(current.pendingState.toChannelState(event.currentState).copy(canRollbackPatch = false))
        }
        else {
          goto(current.pendingState.toUpdateFailed(LocalizableString.raw(event.t.message!!)))
        }
      }

      on<ChannelEvent.PatchingSuccessful> { current, event ->
        PatchSuccessfulState(
          expectedPatchMetadata = current.patchFile,
          installedPatches = current.installedPatches,
          completeToolVersion = null,
          toolInstance = event.currentState.toolInstance,
          toolState = current.toolState,
          onTransition = current.onTransition,
          collector = current.collector.update(event)
        ).enterAction(event.currentState.toolInstance, this)
      }

      on<ChannelEvent.Request.Cancel> { current, _ ->
        goto(
          PatchFailedState(
            current.expectedToolVersion,
            current.patchFile,
            current.installedPatches,
            current.toolInstance,
            current.toolState,
            cancelledByUser = true,
            onTransition = current.onTransition,
            collector = current.collector
          ).toUpdateFailed(LocalizableString.name("cancelled"))
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        if (current.pendingState.isEstablishedConnectionEvent(event)) {
          // An established connection during patching ends the attempt as cancelled.
          goto(current.pendingState.toUpdateFailed(LocalizableString.name("cancelled")))
        }
        else {
          goto(current.copy(toolInstance = event.instance, collector = current.collector.update(event)))
        }
      }
    }

    // Runs the configurator after a patch. Completion returns to the pending state with
    // `doNotTouchSourceOfUpdate` set. Cancel re-enters PatchSuccessfulState through `enterAction`,
    // tagging the context with the cancel job.
    state<ChannelState.ApplyingConfigurator> {
      // `doNotTouchSourceOfUpdate = true` later makes a Cancel in ConfigurationPending skip the
      // TAG_RESET_SETTINGS enter.
      on<ChannelEvent.Completed> { current, event ->
        goto(
          current.pendingState.copy(
            onTransition = current.onTransition.withConfiguring(event),
            doNotTouchSourceOfUpdate = true
          )
        )
      }

      on<ChannelEvent.Failed> { current, event ->
        goto(
          current.pendingState.toUpdateFailed(
            message = if (event.isCancelled) LocalizableString.name("cancelled") else LocalizableString.raw(event.t.message!!)
          )
        )
      }

      on<ChannelEvent.Request.Cancel> { current, event ->
        PatchSuccessfulState(
          expectedPatchMetadata = current.patchFile,
          installedPatches = current.installedPatches,
          completeToolVersion = null,
          toolInstance = current.toolInstance,
          toolState = current.toolState,
          onTransition = current.onTransition,
          collector = current.collector
        ).enterAction(current.toolInstance, this.withTag(TAG_CANCEL_COMMAND, event.cancelJob))
      }

      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        if (current.pendingState.isEstablishedConnectionEvent(event)) {
          // Same rule as Patching: a connection established here turns into a "cancelled" update
          // failure.
          goto(current.pendingState.toUpdateFailed(LocalizableString.name("cancelled")))
        }
        else {
          goto(current.copy(toolInstance = event.instance, collector = current.collector.update(event)))
        }
      }
    }

    // Holds a finished update until configuration can proceed. `restartNeeded`, `forceUpdate` and
    // `onTransition.transitionTo` choose where Completed, Failed and Cancel lead.
    state<ChannelState.ConfigurationPending> {
      on<ChannelEvent.ConfigurationOnClosedToolRequired> { current, event ->
        goto(current, collector = current.collector.update(event))
      }

      on<ChannelEvent.ToolInstanceChanged> { current: ChannelState.ConfigurationPending, event ->
        if (current.isEstablishedConnectionEvent(event)) {
          // On an established connection, the final channel state is built from `newState` for the
          // new instance. It keeps the collected events and the postponed-success flag, and passes
          // `exit = true`.
          goto(current.newState.toChannelState(event.instance).copy(
            collector = current.collector.update(event),
            successfulUpdatePostponed = current.successfulUpdatePostponed
          ), exit = true)
        }
        else {
          goto(
            current.copy(
              toolInstance = event.instance,
              collector = current.collector.update(event),
              successfulUpdatePostponed = current.successfulUpdatePostponed,
            )
          )
        }
      }

      on<ChannelEvent.Request.StopToUpdate> { current, event ->
        if (current.restartNeeded && current.forceUpdate) {
          // Stopping is refused only when a restart is pending and the update is forced; every
          // other case records the request in `onTransition`.
          cannotTransition("StopToUpdate when restart pending with forceUpdate on is not allowed")
        }
        else {
          goto(
            current.copy(
              collector = current.collector.update(event),
              successfulUpdatePostponed = current.successfulUpdatePostponed,
              onTransition = current.onTransition.withStopToUpdate(event),
            )
          )
        }
      }

      on<ChannelEvent.RestartStateChanged> { current, event ->
        goto(
          current.copy(
            restartNeeded = event.restartRequired,
            collector = current.collector.update(event),
            successfulUpdatePostponed = current.successfulUpdatePostponed,
          ),
        )
      }

      on<ChannelEvent.Completed> { current, _ ->
        if (!current.restartNeeded) {
          // This branch is reached only when no restart is needed. A forced update re-enters this
          // state tagged TAG_FORCE_RESET.
          if (current.forceUpdate) {
            current.goto(this.withEnter(TAG_FORCE_RESET))
          }
          else {
            // With no deferred transition, the channel moves to Disabling as default behaviour.
            // `isInstalled` is true exactly when a tool instance is present.
            if (current.onTransition.transitionTo == null) {
              this.goto(ChannelState.Disabling(
                toolFullName = current.newState.fullName,
                toolChannel = current.newState.toolChannel,
                defaultBehaviour = true,
                wasUpToDate = false,
                toolId = current.newState.toolId,
                shouldBeAutomaticallyReopened = current.newState.shouldBeAutomaticallyReopened,
                isInstalled = current.toolInstance != null,
                collector = current.collector,
              ))
            }
            else {
              // Otherwise the stored transition decides the target, told via TransitionFromState
              // whether this was an update.
              current.onTransition.transitionTo.transition(this, TransitionFromState(isUpdate = current.isUpdate))
            }
          }
        }
        else {
          // With a restart still needed, the state moves on through `toRestartNeeded`, keeping the
          // `forceUpdate` flag.
          goto(current.toRestartNeeded(current.forceUpdate))
        }
      }

      on<ChannelEvent.Failed> { current, event ->
        if (event.channelType.isExtraUpdate) {
          // For an extra-update channel, a configuration failure returns to Connecting with the
          // `newState` data and `canRollbackPatch = false`, instead of reporting a failure.
          goto(
            ChannelState.Connecting(
              channel = current.channel,
              contextIdentity = current.contextIdentity,
              toolState = current.newState.toolState,
              toolVersionInfo = current.newState.toolVersionInfo,
              previousToolVersionInfo = current.newState.previousToolVersionInfo,
              collector = current.collector,
              onTransition = current.onTransition,
              isInstallationMissing = current.newState.isInstallationMissing,
              canRollbackPatch = false,
              toolInstance = current.newState.toolInstance,
              installedPatches = current.newState.installedPatches,
              lastPatchUpdateTime = current.newState.lastPatchUpdateTime,
            )
          )
        }
        else {
          // A regular channel with no deferred transition collapses into a combined failure built
          // from this event.
          if (current.onTransition.transitionTo == null) {
            goto(currentState = current.toCombinedFailure(event))
          }
          else {
            if (event.isCancelled) {
              // A cancelled failure goes to Connecting with `upToDate = false`. A synthetic
              // Cancelled event is recorded instead of the Failed event.
              this.transitionToConnecting(current.copy(
                upToDate = false,
                collector = current.collector.update(ChannelEvent.Cancelled())
              ))
            }
            else {
              current.onTransition.transitionTo.transition(
                this,
                event)
            }
          }
        }
      }

      on<ChannelEvent.Request.Cancel> { current, event ->
        val targetState = when {
          // Branch order matters: a missing instance wins over CONF_OUTDATED. For example, no
          // instance plus CONF_OUTDATED gives Connecting with `canRollbackPatch = false`.
          current.toolInstance == null -> {
            ChannelState.Connecting(current.channel, current.contextIdentity,  current.newState.toolState, previousToolVersionInfo = current.newState.toolVersionInfo,
                                    collector = current.collector.update(event), onTransition = current.onTransition.withCancel(event),
                                    canRollbackPatch = !(current.newState.toolState == ToolState.CONF_PENDING || current.newState.toolState == ToolState.CONF_OUTDATED))
          }
          // With an instance present and an outdated configuration, the cancel returns to
          // refreshing info, continuing the existing collectors.
          current.newState.toolState == ToolState.CONF_OUTDATED -> {
            current.transitionToRefreshInfo().newState.goto(
              this, current.onTransition.withCancel(event),
              current.collector, continuePreviousCollectors = true)
          }
          // A pending deferred transition uninstalls via `newState`, carrying the cancel in
          // `onTransition`; the last branch uninstalls from this state itself.
          current.onTransition.transitionTo != null -> {
            current.newState.transitionToUninstalling(this, current.collector, current.onTransition.withCancel(event))
          }
          else -> {
            current.transitionToUninstalling(cancelEvent = event)
          }
        }

        // Settings are reset on entry only when the configurator has not already completed, since
        // that completion sets this flag.
        if (current.doNotTouchSourceOfUpdate) {
          this.goto(targetState)
        }
        else {
          this.goto(targetState, this.withEnter(TAG_RESET_SETTINGS))
        }
      }
    }

    // Completion re-enters with the same state.
    state<ChannelState.ResettingSettings> {
      on<ChannelEvent.Completed> { current, _ ->
        goto(current)
      }
    }

    // Removing the tool. A successful removal moves to Disabling with `defaultBehaviour = false`.
    // A failure, or an instance that changes mid-uninstall, ends in UpdateFailed with a
    // notification.
    state<ChannelState.Uninstalling> {
      on<ChannelEvent.Uninstalled> { current, event ->
        goto(
          ChannelState.Disabling(
            toolFullName = current.toolFullName,
            toolChannel = current.toolChannel,
            defaultBehaviour = false,
            wasUpToDate = false,
            toolId = current.toolId,
            shouldBeAutomaticallyReopened = current.shouldBeAutomaticallyReopened,
            isInstalled = current.isInstalled,
            collector = current.collector.update(event),
          ),
        )
      }

      on<ChannelEvent.UninstallFailed> { current, event ->
        goto(
          ChannelState.UpdateFailed(
            errorText = LocalizableString.name("tbx-toolbox-channel-uninstall-failed", event.t.getErrorMessage()),
            expectedToolVersion = current.expectedToolVersion,
            newTool = current.newTool,
            toolInstance = current.toolInstance,
            toolState = current.toolState,
            exception = current.exception,
            collector = current.collector.update(event),
            showNotification = true,
          ),
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { current, event ->
        if (current.toolInstance != event.instance) {
          // A different instance appearing during the uninstall is reported as
          // uninstall-cancelled, keeping the version, tool and exception from this state.
          goto(
            ChannelState.UpdateFailed(
              errorText = LocalizableString.name("tbx-toolbox-channel-uninstall-cancelled"),
              expectedToolVersion = current.expectedToolVersion,
              newTool = current.newTool,
              toolInstance = current.toolInstance,
              toolState = current.toolState,
              exception = current.exception,
              collector = current.collector.update(event),
              showNotification = true,
            ),
          )
        }
        else {
          // When the instance is unchanged, only the event is recorded in `collector`.
          goto(current.copy(toolInstance = event.instance, collector = current.collector.update(event)))
        }
      }
    }

    // A failed update accepts only UpdatePostponed, which is recorded in `collector` while the
    // failure itself is kept.
    state<ChannelState.UpdateFailed> {
      on<ChannelEvent.UpdatePostponed> { current, event ->
        goto(current.copy(collector = current.collector.update(event)))
      }
    }

  }
}
