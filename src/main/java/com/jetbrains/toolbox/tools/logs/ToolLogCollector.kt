package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/**
 * Collects a channel's logs through whichever tool-specific collector can.
 */
interface ToolLogCollector {
    suspend fun canCollect(channelId: ChannelId): Boolean

    suspend fun collectLogsForChannel(channelId: ChannelId, targetDirectory: Path)
}

/**
 * Asks the collectors in their order; the first that can collect the channel's logs does.
 */
class ToolLogCollectorImpl(private val collectors: List<ToolSpecificLogCollector>) : ToolLogCollector {
    override suspend fun canCollect(channelId: ChannelId): Boolean = collectors.any { it.canCollect(channelId) }

    override suspend fun collectLogsForChannel(channelId: ChannelId, targetDirectory: Path) {
        collectors.firstOrNull { it.canCollect(channelId) }?.collect(channelId, targetDirectory)
    }
}
