/*
 * Wraps a non-empty list of remote feed items and turns the item that fits an OS, and optionally a
 * CPU architecture, into a ToolBuild with the stored icon, default quality and major-version
 * limit. Lookups scan the list in order, so earlier items win, and localBuild applies the lookup
 * to the running OS.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.defaultApplicationQuality
import com.jetbrains.toolbox.tools.model.maxApplicationMajorVersion
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class FeedjetBuilds(
    private val feedItems: List<RemoteFeedItem>,
    private val icon: ImageId?
) {

    init {
        // This check keeps feedItems.first() in localBuild from throwing.
        require(feedItems.isNotEmpty()) { "feedItems must not be empty" }
    }

    /**
     * Computed once on first access; if no item targets the current OS, the first item is used
     * whatever its OS.
     */
    val localBuild: ToolBuild by lazy {
        val remoteFeedItem =
            getForPlatform(Os.current)
                ?: ToolBuild.of(
                    feedItems.first(),
                    icon,
                    defaultApplicationQuality,
                    maxApplicationMajorVersion)

        remoteFeedItem
    }

    /**
     * A null arch matches by OS only; if no item for the OS fits the given arch, the OS's first
     * item is returned, so null comes back only when no item has that OS.
     */
    fun getForPlatform(
        os: Os,
        arch: CpuArch? = null
    ): ToolBuild? = (feedItems
        .firstOrNull { it.`package`.os == os.toRemoteOs() && (arch == null || it.matchesArch(arch)) }
        // No build for the requested arch: take any build for the OS
        ?: feedItems.firstOrNull { it.`package`.os == os.toRemoteOs() })
        ?.let { ToolBuild.of(it, icon, defaultApplicationQuality, maxApplicationMajorVersion) }

    private fun RemoteFeedItem.matchesArch(arch: CpuArch): Boolean {
        // An item with no cpu_arch requirement fits any arch.
        val rawRequirements = `package`.requirements?.get("cpu_arch") ?: return true

        // Only an "$eq" entry is compared, so {"$eq": "x"} fits just an arch named x, while a
        // requirement without "$eq" counts as a match.
        return rawRequirements.jsonObject["\$eq"]?.jsonPrimitive?.content?.let { it == arch.archName } ?: true
    }
}

/**
 * Converts to the feed's OS type so items can be compared against the requested platform.
 */
private fun Os.toRemoteOs(): RemoteOs = when (this) {
    Os.Mac -> RemoteOs.MacOs
    Os.Windows -> RemoteOs.Windows
    Os.Linux -> RemoteOs.Linux
}
