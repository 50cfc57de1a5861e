package com.jetbrains.toolbox

/** The install history of one channel of the older local model. */
fun interface ChannelInstallHistory {
    /** Which of the channel's items found on disk is the one in use. */
    fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem
}

/** Keeps the install history of each channel of the older local model. */
interface LocalApplicationsHistoryHolder {
    fun getHistory(channel: LocalChannel): ChannelInstallHistory
}
