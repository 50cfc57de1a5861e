package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** The little of an installed item that settings code needs: where the application lies. */
interface LiteLocalFeedItem {
    val applicationDir: File
}

/** A channel of the older local model: one installation slot of an application type. */
data class LocalChannel(
    val isFake: Boolean,
    val path: File,
    val applicationType: ApplicationType,
    val channelId: String,
    val hasUpdateError: Boolean,
) {
    val channelDirectory: File get() = path
}

/** An installed (or detected) application of the older local model: its feed entry, directory and channel. */
class LocalFeedItem(
    val feedItem: RemoteFeedItem,
    val installDir: String,
    val channel: LocalChannel,
    val currentlyOpenItem: LocalFeedItem? = null,
    val customOpenItemName: String? = null,
) : LiteLocalFeedItem {
    override val applicationDir: File get() = File(installDir)
    val applicationType: ApplicationType get() = channel.applicationType
    val channelId: String get() = channel.channelId
    val build: BuildNumber get() = feedItem.build

    fun isEqualByInstallDir(other: LocalFeedItem): Boolean = File(installDir).absoluteFile == File(other.installDir).absoluteFile

    fun toDebugMessage(): String = "${feedItem.name} ${feedItem.build} ($channelId) at $installDir"

    companion object {
        /** An item for an application found on disk rather than installed by the program. */
        fun detectedApplication(
            feedItem: RemoteFeedItem,
            installDir: String,
            channel: LocalChannel,
            currentlyOpenItem: LocalFeedItem? = null,
            customOpenItemName: String? = null,
        ): LocalFeedItem = LocalFeedItem(feedItem, installDir, channel, currentlyOpenItem, customOpenItemName)
    }
}

/** Holds the installed items of the older local model. */
interface LocalFeedItemsProvider {
    val localItems: StateFlow<List<LocalFeedItem>>
}
