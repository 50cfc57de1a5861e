/*
 * Supplies the feed filter for enterprise tools by fetching it from the TBE server's api/tools
 * endpoint and keeping the last good result in a state flow from the injected cache. getFeedFilter
 * returns null when there is no machine config. It reads the cached state when no account is
 * active or when the fetch fails for any reason other than cancellation. Otherwise it downloads
 * and decodes the DTO, makes relative feed URLs absolute against the server URL, and stores the
 * result. getFeedFilterForPreloadedFeed never touches the network and only reads the same state
 * when machine config exists.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Provides feed data for Enterprise tools.
 * Loads data from TBE if Enterprise config and logged in Enterprise account are existed.
 * In case when downloading data from TBE fails uses caching mechanism and provides the cached [FeedFilter].
 */
@VisibleForTesting
class EnterpriseFeedFilterProvider(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseFeedFilterProviderCache: EnterpriseFeedFilterProviderCache,
) : FeedFilterProvider {

    /**
     * getFeedFilter writes to this flow and both getters read it.
     */
    private val state = enterpriseFeedFilterProviderCache.cache

    override suspend fun getFeedFilter(): FeedFilter? {
        // Without machine config there is no server to ask, so the result is null rather than the
        // cached value.
        val config = enterpriseConfigManager.config.value?.machineConfig ?: return null
        // if user is not logged in - get feeds from old data
        if(enterpriseAccountProvider.activeAccount.value == null) {
            // The last stored filter is returned without any request, and it may be null.
            return state.value
        }

        // The filter is stored only after prefixing, so the cached copy already holds absolute
        // feed URLs.
        return try {
            loadFeedFilter(config)
                .addUrlPrefixToFeedsIfApplicable(config.tbeServerUrl)
                .also { state.emit(it) }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (e: Exception) {
            Logger.error(e, "Unexpected error occurred when fetching TBE Filters. Switching to caches.")
            // The previous state is returned unchanged; a failed fetch never overwrites it.
            state.value
        }
    }

    override fun getFeedFilterForPreloadedFeed(): FeedFilter? = enterpriseConfigManager.config.value?.machineConfig?.let {
        state.value
    }

    @VisibleForTesting
    fun FeedFilter.addUrlPrefixToFeedsIfApplicable(prefix: String): FeedFilter {
        // Both "srv/base" and "srv/base/" become "srv/base/", so a feed "feeds/a.json" turns into
        // "srv/base/feeds/a.json".
        val prefixNormalized = prefix.normalizeLink()

        // Null feeds stay null through the safe call.
        return copy(feeds = feeds?.map { feedLocation ->
            if (!feedLocation.url.startsWith("http")) {
                feedLocation.addUrlPrefix(prefixNormalized)
            } else {
                feedLocation
            }
        })
    }

    private fun FeedLocation.addUrlPrefix(prefix: String): FeedLocation = copy(url = prefix + url)

    private fun String.normalizeLink() = this.removeSuffix("/") + "/"

    private suspend fun loadFeedFilter(config: TbeMachineConfig): FeedFilter {
        Logger.debug("TBE Filter loading has been started")
        val session = downloadManager.createSession()
        val url = buildToolsUrl(config)
        // The response is capped at 5 MiB (5 * 1024 * 1024 bytes).
        val (result, content) = session.getAsync(URL = url, expectedSizeMax = 5 * 1024 * 1024)
        if (!result.isSuccessful) {
            // errorResult never returns normally, since the catch below uses it as a value, so
            // this ends the load and getFeedFilter falls back to the cache.
            errorResult("Could not download TBE Filter from $url, reason: $result")
        }
        val dto = try {
            // The body is decoded as UTF-8 text before JSON parsing.
            jsonx.decodeFromString(FeedFilterDto.serializer(), content.decodeToString())
        } catch (e: Exception) {
            errorResult("Failed to parse TBE Filter response: ${e.message}", e)
        }
        return dto.also {
            Logger.info("TBE Filter received: includes ${it.tools.size} tools")
            Logger.debug { "TBE Filter received contents: $it" }
        }.toFeedFilter()
    }

    private fun buildToolsUrl(config: TbeMachineConfig): String {
        // A server URL with or without a trailing slash gives the same ".../api/tools". toHttpUrl
        // throws on a non-http(s) URL, which getFeedFilter also catches.
        val toolsPath = config.tbeServerUrl.normalizeLink() + "api/tools"
        val url = toolsPath.toHttpUrl().newBuilder()
        // Enterprise settings are attached as query parameters before the URL is built.
        val withQueryParams = url.addEnterpriseSettingsRequest(enterpriseSettingsRequest())
        return withQueryParams.build().toString()
    }
}
