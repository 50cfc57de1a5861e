package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import kotlinx.coroutines.flow.StateFlow

/**
 * Statuses are exposed as a StateFlow, so a new collector immediately receives the latest map.
 */
internal interface IntelliJStatusManager {

    fun shutdown(channelId: ChannelId)

    /**
     * Current status of each IDE, keyed by its channel.
     */
    val ideStatusesPerChannel: StateFlow<Map<ChannelId, IntelliJStatusJson>>

    companion object {
        /**
         * Minimum IDE build that supports status reporting.
         */
        val minimumSupportedIdeForStatus = BuildNumber("233.3692")
    }
}
