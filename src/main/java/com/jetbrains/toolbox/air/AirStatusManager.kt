package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow
import java.net.URI

/**
 * What the running Air tools report, per channel, and how to ask them to open a link or stop.
 */
interface AirStatusManager {
    val status: StateFlow<Map<ChannelId, AirStatus>>

    suspend fun shutdown(channelId: ChannelId): Boolean

    suspend fun openUri(uri: URI): Boolean
}

/**
 * Where Air keeps its files.
 */
interface AirDirectoriesPathResolver
