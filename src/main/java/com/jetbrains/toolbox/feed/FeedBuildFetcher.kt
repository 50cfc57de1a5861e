package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import okhttp3.Request

/**
 * Fetches a raw feed JSON from a URL and converts the parsed [FeedV1Json] into [FeedjetBuilds].
 *
 * The icon of the first feed item is stored in the [ImageCache] and used as `FeedjetBuilds.icon`.
 */
class FeedBuildFetcher(
    private val downloadManager: DownloadManager,
    private val allOsFeedJsonLoader: ApplicationFeedJSONLoader?,
    private val imageCache: ImageCache?,
) {
    /**
     * Loads [feedUrl], parses it, and converts the result into [FeedjetBuilds].
     *
     * Throws [FeedFetchException] on HTTP failure, an empty body, or a feed without items.
     */
    suspend fun fetchFeedjetBuilds(feedUrl: String): FeedjetBuilds {
        // A missing dependency fails with IllegalStateException, not FeedFetchException, and
        // before any request is sent.
        val loader = allOsFeedJsonLoader ?: error("allOsFeedJsonLoader is not configured")
        val cache = imageCache ?: error("imageCache is not configured")
        val feed = fetchAndParse(
            feedUrl,
            loader,
        )
        if (feed.feedItems.isEmpty()) {
            throw FeedFetchException.WrongItemCount(feedUrl, 0)
        }
        // Only the first item's icon is cached; a null icon leaves FeedjetBuilds.icon null.
        val icon = feed.feedItems.first().icon?.let { cache.cacheImage(it) }
        return FeedjetBuilds(feed.feedItems, icon)
    }

    private suspend fun fetchAndParse(
        feedUrl: String,
        loader: ApplicationFeedJSONLoader,
    ): FeedV1Json {
        return downloadManager.createSession().let { session ->
            val request = Request.Builder().get().url(feedUrl).build()
            val response = session.httpClient.newCall(request).await()

            // use closes the response on every path, including the HttpError thrown below, so the
            // connection is released.
            response.use { resp ->
                if (!resp.isSuccessful) {
                    throw FeedFetchException.HttpError(feedUrl, resp.code, resp.message)
                }

                // A null body becomes EmptyBody; the stream is closed after parsing.
                resp.body
                    ?.byteStream()
                    ?.use { stream -> loader.parse(feedUrl, stream) }
                    ?: throw FeedFetchException.EmptyBody(feedUrl)
            }
        }
    }

}

/**
 * Why a feed could not be fetched.
 */
sealed class FeedFetchException(message: String) : Exception(message) {
    class HttpError(val url: String, val code: Int, val httpMessage: String) : FeedFetchException("HTTP $code $httpMessage for $url")

    class EmptyBody(val url: String) : FeedFetchException("Empty body for $url")

    class WrongItemCount(val url: String, val count: Int) : FeedFetchException("Feed $url has $count items")
}
