/*
 * Fetches a Marketplace plugin's light and dark icons concurrently in the caller's scope, then
 * pairs the plugin's XML id with an image built from both variants.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun MarketplacePluginFetcher.fetchIconForPlugin(
    scope: CoroutineScope,
    plugin: MarketplacePluginDto,
    marketplaceInstance: MarketplaceInstance
): Pair<PluginId, Image> {
    val lightIconDeffered = scope.async {
        fetchIcon(marketplaceInstance, plugin, IconTheme.DEFAULT)
    }

    val darkIconDeferred = scope.async {
        fetchIcon(marketplaceInstance, plugin, IconTheme.DARCULA)
    }
    // Both requests start before either is awaited, so the two fetches overlap and awaiting the
    // light icon first does not delay the dark one.
    val lightIcon = lightIconDeffered.await()
    // Falls back to the light icon when no dark variant is available
    return (plugin.xmlId to image(lightIcon, darkIconDeferred.await() ?: lightIcon))
}
