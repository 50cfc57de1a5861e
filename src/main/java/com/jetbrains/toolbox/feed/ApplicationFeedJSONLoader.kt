/*
 * Turns a JSON feed stream into a FeedV1Json. The constructor builds a JsonFeedParser from the
 * capabilities and OS filter and can hook a LinkUpdater into location and item mapping. It then
 * pairs that parser with the signature manager in one RawFeedV1Decoder, which every parse call
 * reuses.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream
import org.tinylog.kotlin.Logger

class ApplicationFeedJSONLoader(
  signatures: SignatureManager,
  capabilities: Capabilities,
  linkUpdater: LinkUpdater? = null,
  osFilter: (String) -> Boolean = { true }
) {

  private val feedParser = JsonFeedParser {
    this.capabilities = capabilities
    this.osFilter = osFilter
    // Items whose package type is Unknown are dropped.
    this.feedFilter = { it.`package`.type != ApplicationPackageType.Unknown }

    if (linkUpdater != null) {
      this.locationMapper = { location: FeedLocation ->
        linkUpdater.updateIfNeeded(location)
      }
      this.feedMapper = { item: RemoteFeedItem ->
        linkUpdater.updateIfNeeded(item)
      }
    }
  }

  private val decoder = RawFeedV1Decoder(signatures, feedParser)

  fun parse(
    urlToLog: String,
    data: InputStream,
    eTag: String? = null
  ): FeedV1Json {
    val feed = decoder.decode(data).result
    // urlToLog and eTag are used only in this log line and do not affect the result.
    Logger.debug(
      "Parsed feed from $urlToLog: feed generation time: ${feed.feedGenerationTime}, " +
        "eTag: $eTag, includes: ${feed.includedFeeds.size}, items: ${feed.feedItems.size}, services: ${feed.services.size}, " +
        "patches: ${feed.patches.size}, enterprisePluginHashes for plugins: ${feed.enterprisePluginHashes.keys.joinToString(", ")}"
    )
    return feed
  }

}
