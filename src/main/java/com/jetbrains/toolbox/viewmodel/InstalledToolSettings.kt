/*
 * Looks up a channel's state and throws IllegalStateException naming the channel when it is
 * absent.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

private fun Map<ChannelId, ChannelState>.getOrThrow(channelId: ChannelId): ChannelState {
    return this[channelId] ?: error("Couldn't find meta for $channelId")
}
