package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One feed document: its items, the feeds it includes, and the translation files of the
 * program's texts ([poUrls], by language).
 */
@Serializable
data class FeedV1Json(
    @SerialName("feed_generation_time") val feedGenerationTime: String? = null,
    @SerialName("included_feeds") val includedFeeds: List<FeedLocation> = emptyList(),
    @SerialName("feed_items") override val feedItems: List<RemoteFeedItem> = emptyList(),
    override val services: List<Service> = emptyList(),
    override val plugins: List<Plugin> = emptyList(),
    override val patches: List<RemotePatchItem> = emptyList(),
    @SerialName("po_urls") val poUrls: Map<String, String> = emptyMap(),
    /**
     * Plugin id to the SHA-512 hashes of the organisation plugins the feed vouches for.
     */
    @SerialName("enterprise_plugin_hashes") val enterprisePluginHashes: Map<PluginId, Set<String>> = emptyMap(),
) : FeedV1MainData
