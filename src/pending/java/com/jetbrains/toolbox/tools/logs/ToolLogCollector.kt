package com.jetbrains.toolbox.tools.logs

import com.jetbrains.toolbox.tools.model.ChannelId
import okio.Path

/** Copies the logs of one kind of tool (the IDE, its client) into a directory. */
interface ToolSpecificLogCollector {
    suspend fun canCollect(channelId: ChannelId): Boolean

    suspend fun collect(channelId: ChannelId, targetDirectory: Path)
}

/** Collects a tool's logs through every collector that knows the tool. */
interface ToolLogCollector {
    suspend fun canCollect(channelId: ChannelId): Boolean

    suspend fun collectLogsForChannel(channelId: ChannelId, targetDirectory: Path)
}

class ToolLogCollectorImpl(private val collectors: List<ToolSpecificLogCollector>) : ToolLogCollector {
    override suspend fun canCollect(channelId: ChannelId): Boolean = collectors.any { it.canCollect(channelId) }

    override suspend fun collectLogsForChannel(channelId: ChannelId, targetDirectory: Path) {
        collectors.filter { it.canCollect(channelId) }.forEach { it.collect(channelId, targetDirectory) }
    }
}
