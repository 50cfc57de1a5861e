package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IntelliJStatusJson
import kotlinx.coroutines.flow.StateFlow

/**
 * The status of running IDEs asked over their local HTTP endpoint, for IDEs that discovery does not reach.
 */
interface IntelliJStatusManager {
    /** A null status means the IDE is reached through discovery instead. */
    val status: StateFlow<Map<ChannelId, IntelliJStatusJson?>>

    /** Asks the IDE of [channelId] to exit; false when the request was throttled. */
    suspend fun shutdown(channelId: ChannelId): Boolean
}
