/*
 * Decides when a pending self-update may go ahead. Without the proceed-once-in-background flag, it
 * waits for a user action. Otherwise it follows the app's background state and, while the app is
 * in the background, schedules a check on the background task scheduler. It returns the update
 * request built from the channel's auto-update setting once a check produces it.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class SelfUpdatePendingStateWorker(
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    private val applicationRestartInhibitor: AppRestartInhibitor,
    private val backgroundState: ApplicationBackgroundState
) : ChannelStateWorker<ChannelState.SelfUpdatePending> {
    /**
     * This value is used both as the initial delay and as the strict period of the background
     * check.
     */
    private val backgroundCheckPeriod = 1.minutes

    override val state = ChannelState.SelfUpdatePending::class

    override suspend fun handle(state: ChannelState.SelfUpdatePending): ChannelEvent {
        if (!state.proceedOnceInBackground) {
            Logger.info("Self update is waiting for a user action")
            return ChannelEvent.WaitForUserAction
        }
        Logger.info("Self update is waiting for the background state")
        val event = ChannelEvent.Request.Update(state.channel.autoUpdate)
        // Only proceed while the app stays in the background; re-checked on each state change
        return backgroundState.isBackground().mapLatest { background ->
            if (background) {
                Logger.debug("The app is in the background. The next check is in $backgroundCheckPeriod.")
                // mapLatest cancels this scheduled wait if the background state changes before it
                // returns, and the new state then either starts a fresh wait or yields null.
                backgroundTaskScheduler.runUntilNotNull(
                    BackgroundTaskScheduler.TaskSchedule.Disabled,
                    BackgroundTaskScheduler.TaskSchedule.Strict(backgroundCheckPeriod),
                    initialDelay = backgroundCheckPeriod
                ) { event }
            } else null
        }.filterNotNull().first().also {
            Logger.info("Restarting to update the app")
        }
    }
}
