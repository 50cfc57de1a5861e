package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion

/*
Looks up the state of the selected channel and loads its what's new info starting from the given tools version
 */
private class WhatsNewSuspendLambda(private val channelId: String, private val manager: LocalToolStateManager) :
    suspend (Long, Map<ChannelId?, ChannelState?>) -> WhatsNew? {
    override suspend fun invoke(
        availableToolsVersion: Long,
        toolModel: Map<ChannelId?, ChannelState?>
    ) : WhatsNew?{
        // With no state for the channel, nothing is loaded and the result is null.
        val state = toolModel[ChannelId(channelId)] ?: return null
        // The given tools version is passed as a lower bound through AvailableToolsVersion.Min.
        return manager.getWhatsNew(state, AvailableToolsVersion.Min(availableToolsVersion))
    }
}
