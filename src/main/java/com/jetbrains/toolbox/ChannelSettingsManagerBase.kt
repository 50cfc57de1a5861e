package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

/** The settings the user gave a channel of the older local model, looked up through one of its installed items. */
interface ChannelSettingsManagerBase {
    /** Null when nothing was ever saved for the item's channel. */
    suspend fun loadChannelSettings(item: LocalFeedItem): ChannelSettings?
}
