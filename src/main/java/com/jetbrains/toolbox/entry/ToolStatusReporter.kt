/*
 * Reports tool statuses to statistics. Channels whose state converts to a tool instance are kept,
 * keyed by channel id, and the rest are dropped before the map is reported.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

class ToolStatusReporter(private val statisticsManager: StatisticsManagerImpl) {
    suspend operator fun invoke(map: Map<ChannelId, ChannelState>) {
        statisticsManager.reportToolStatuses(
            map.mapNotNull { (channelId, channelState) ->
                channelState.toToolInstanceOrNull()?.let { channelId to it }
            }.toMap()
        )
    }
}
