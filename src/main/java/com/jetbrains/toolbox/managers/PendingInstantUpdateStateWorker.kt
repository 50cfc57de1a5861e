package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.model.ChannelState.PendingInstantUpdate
import kotlin.reflect.KClass
import kotlin.time.TimeSource

/**
 * A prepared instant update waits for the tool to be closed, the same way a regular pending
 * update does.
 */
class PendingInstantUpdateStateWorker(
    toolUninstaller: ToolUninstaller,
    toolProcessManagerProvider: ToolProcessManagerProvider,
    toolStopHelper: ToolStopHelper,
    timeSource: TimeSource = TimeSource.Monotonic
) : AbstractPendingUpdateStateWorker<PendingInstantUpdate>(
    toolUninstaller = toolUninstaller,
    toolProcessManagerProvider = toolProcessManagerProvider,
    toolStopHelper = toolStopHelper,
    timeSource = timeSource
) {
    override val state: KClass<PendingInstantUpdate>
        get() = PendingInstantUpdate::class
}
