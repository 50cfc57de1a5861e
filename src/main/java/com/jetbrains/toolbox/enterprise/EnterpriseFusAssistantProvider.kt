/*
 * Supplies a usage-statistics assistant at medium override priority whenever the cached enterprise
 * services include a data collection service. isActive and getFusAssistant each rescan the current
 * cache value, so both follow the latest cache contents rather than a stored result.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.DataCollectionServiceV2
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import okhttp3.HttpUrl.Companion.toHttpUrl

class EnterpriseFusAssistantProvider(private val serviceCache:EnterpriseServiceCache) : FusAssistantProvider {
    override val priority : FusAssistantProvider.Priority
        get() = FusAssistantProvider.Priority.OVERRIDE_MEDIUM

    /**
     * Returns the first DataCollectionServiceV2 in the cache snapshot, or null when none is
     * present; any later matches are ignored.
     */
    private fun getDataCollectionService():DataCollectionServiceV2? {
        serviceCache.cache.value.forEach { service ->
            if (service is DataCollectionServiceV2){
                return service
            }
        }
        return null
    }

    override fun isActive(): Boolean  {
        return getDataCollectionService() != null
    }

    override suspend fun getFusAssistant(): FusAssistant?  {
        // A service URL with no query gains "?kind=tb&v=5"; toHttpUrl throws
        // IllegalArgumentException if the URL cannot be parsed, and the listing response is passed
        // through unchanged.
        return getDataCollectionService()?.run { FusAssistant(
            url = url.toHttpUrl().newBuilder()
                .addQueryParameter("kind", "tb")
                .addQueryParameter("v", "5")
                .build().toString(),
            needsFusPrompt = true,
            unwrapListingApiResponse = { rest -> rest }
        )}
    }
}
