/*
 * Handles the Idle state by deciding whether to start an automatic update or finish the channel's
 * processing.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import kotlin.reflect.KClass
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class IdleStateWorker(
    private val isUnrestrictedConnection: () -> Boolean,
    private val isRestartRequested: () -> Boolean
) : ChannelStateWorker<Idle> {
    override val state: KClass<Idle> get() = Idle::class

    override suspend fun handle(state: Idle): ChannelEvent {
        return with(state) {
            // An automatic Update request is made only when auto-update is on, the changes are
            // ready to apply, the connection is unrestricted and no restart is pending. Otherwise
            // the channel completes. The two lambdas are called only if the earlier checks pass.
            if (channel.autoUpdate
                && changeOptions.isReadyToAutoApply
                && isUnrestrictedConnection()
                && !isRestartRequested()
            ) {
                ChannelEvent.Request.Update(true)
            } else {
                ChannelEvent.Completed(channel, tool)
            }
        }
    }
}
