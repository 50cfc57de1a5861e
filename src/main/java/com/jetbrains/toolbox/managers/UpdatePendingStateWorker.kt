/*
 * Handles the UpdatePending state by reusing all the behaviour of
 * AbstractPendingUpdateStateWorker. This class only passes its dependencies up and names the state
 * it serves.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ChannelState.UpdatePending
import kotlin.reflect.KClass
import kotlin.time.TimeSource
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class UpdatePendingStateWorker(
    toolUninstaller: ToolUninstaller,
    toolProcessManagerProvider: ToolProcessManagerProvider,
    toolStopHelper: ToolStopHelper,
    timeSource: TimeSource = TimeSource.Monotonic
) : AbstractPendingUpdateStateWorker<UpdatePending>(
    toolUninstaller = toolUninstaller,
    toolProcessManagerProvider = toolProcessManagerProvider,
    toolStopHelper = toolStopHelper,
    timeSource = timeSource
) {
    /**
     * Ties this worker to UpdatePending; the monotonic TimeSource default can be replaced through
     * the constructor.
     */
    override val state: KClass<UpdatePending>
        get() = UpdatePending::class
}
