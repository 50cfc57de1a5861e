/*
 * Converts a failed or cancelled update of a channel into an UpdatePostponed event that records
 * the build id and the reason. A failure sets a retry deadline from the current settings and the
 * injected clock. A cancellation sets no deadline, so that build stays postponed indefinitely.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.datetime.toDeprecatedInstant
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.UpdateFailed
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import kotlin.reflect.KClass
import kotlin.time.Clock
import org.tinylog.kotlin.Logger

class UpdateFailedStateWorker(
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock
) : ChannelStateWorker<UpdateFailed> {
    override val state: KClass<UpdateFailed>
        get() = UpdateFailed::class

    override suspend fun handle(state: UpdateFailed): ChannelEvent =
        when (val reason = state.reason) {
            is FailedUpdate.Reason.Failed -> {
                // Read from settings.value on each call, so a changed setting applies to the next
                // failure without recreating the worker. Example: with a one-hour duration, a
                // failure at 10:00 postpones the build until 11:00.
                val postponeDuration = settings.value.internal.failedUpdatePostponeDuration
                Logger.info(
                    "Updating ${state.channel.displayNameWithVersion(state.tool)} to" +
                            " ${state.build.getDisplayName()} has failed, postponing by $postponeDuration"
                )
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        buildNumber = state.build.build.id,
                        shouldPostponeUntil = (clock.now() + postponeDuration).toDeprecatedInstant(),
                        reason = reason
                    )
                )
            }

            is FailedUpdate.Reason.Cancelled -> {
                Logger.info(
                    "Updating ${state.channel.displayNameWithVersion(state.tool)} to" +
                            " ${state.build.getDisplayName()} has been cancelled, postponing indefinitely"
                )
                // shouldPostponeUntil is null here, so unlike the failure branch no deadline is
                // recorded for this build.
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        buildNumber = state.build.build.id,
                        shouldPostponeUntil = null,
                        reason = reason
                    )
                )
            }
        }
}
