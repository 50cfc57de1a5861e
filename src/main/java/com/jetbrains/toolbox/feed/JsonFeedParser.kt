package com.jetbrains.toolbox.feed

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import java.io.InputStream

/**
 * Parses a feed document and keeps only the items for this machine: the package's system passes
 * [Config.osFilter], its requirements the [Config.capabilities], and the item [Config.feedFilter].
 * Item links and included feeds go through the mappers.
 */
class JsonFeedParser(configure: Config.() -> Unit = {}) {
    class Config {
        var capabilities: Capabilities? = null
        var osFilter: (String) -> Boolean = { true }
        var feedFilter: (RemoteFeedItem) -> Boolean = { true }
        var locationMapper: (FeedLocation) -> FeedLocation = { it }
        var feedMapper: (RemoteFeedItem) -> RemoteFeedItem = { it }
    }

    private val config = Config().apply(configure)

    @OptIn(ExperimentalSerializationApi::class)
    fun parse(input: InputStream): FeedV1Json {
        val feed = json.decodeFromStream<FeedV1Json>(input)
        return feed.copy(
            includedFeeds = feed.includedFeeds.map(config.locationMapper),
            feedItems = feed.feedItems
                .filter { config.osFilter(it.`package`.os.feedName) }
                .filter { config.capabilities?.satisfies(it.`package`.requirements) ?: true }
                .filter(config.feedFilter)
                .map(config.feedMapper),
            patches = feed.patches.filter { config.osFilter(it.os.feedName) },
        )
    }

    private companion object {
        val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }
    }
}
