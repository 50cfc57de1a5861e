package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.CancellationException
import okhttp3.Request
import org.tinylog.kotlin.Logger

/**
 * Downloads signed feeds and the feeds they include, and checks and parses each through
 * [loader]. A location that fails is logged and left out; [updateFeeds] then reports no success.
 */
class FeedDownloader(
    private val downloadManager: DownloadManager,
    private val loader: ApplicationFeedJSONLoader,
) {
    /**
     * With [forceApply] false, a refresh where some location failed returns no feeds at all, so
     * that a partial feed does not replace a complete one.
     */
    suspend fun updateFeeds(locations: List<FeedLocation>, forceApply: Boolean = false): ApplicationFeedDownloaderResult {
        val downloaded = downloadFeeds(locations, forceApply)
        return if (downloaded.success || forceApply) downloaded else ApplicationFeedDownloaderResult.Factory.create(false, emptyList())
    }

    suspend fun downloadFeeds(locations: List<FeedLocation>, forceApply: Boolean): ApplicationFeedDownloaderResult {
        var success = true
        val results = ArrayList<FeedParseResult>()
        val visited = HashSet<String>()
        suspend fun load(location: FeedLocation, original: FeedLocation) {
            if (!visited.add(location.url)) return
            val feed = try {
                fetch(location)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn(e, "Failed to load feed from ${location.url}")
                if (!location.shouldSkipUpdateWhenUnauthorized) success = false
                return
            }
            results += FeedParseResult(original, feed)
            feed.includedFeeds.forEach { load(it, original) }
        }
        locations.forEach { load(it, it) }
        Logger.debug { "Downloaded ${results.size} feeds from ${locations.size} locations (forceApply=$forceApply)" }
        return ApplicationFeedDownloaderResult.Factory.create(success, results)
    }

    private suspend fun fetch(location: FeedLocation): FeedV1Json {
        val request = Request.Builder().get().url(location.url).build()
        return downloadManager.createSession().httpClient.newCall(request).await().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code} for ${location.url}")
            val body = response.body ?: error("Empty body for ${location.url}")
            body.byteStream().use { loader.parse(location.url, it, response.header("ETag")) }
        }
    }
}
