package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/**
 * Collects the logs of one kind of tool into a troubleshooting bundle.
 */
interface ToolSpecificLogCollector {
    suspend fun canCollect(channelId: ChannelId): Boolean

    suspend fun collect(channelId: ChannelId, targetDirectory: Path)
}
