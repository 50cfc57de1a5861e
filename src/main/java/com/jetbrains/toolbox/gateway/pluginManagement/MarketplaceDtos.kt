/*
 * Holds the serializable shapes of the marketplace's plugin and update search answers, and turns
 * each entry into the program's own plugin and update types.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginAuthor
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginOrganization
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.serialization.Serializable

/** A plugin as the marketplace's search answers it. */
@Serializable
data class MarketplacePluginDto(
    val id: Int,
    val xmlId: PluginId,
    val name: String,
    val description: String? = null,
    val lastUpdateDate: Long = 0,
    val organization: MarketplacePluginOrganizationDto? = null,
    val authors: List<MarketplacePluginAuthorDto> = emptyList(),
    val sourceCodeUrl: String? = null,
) {
    /**
     * The numeric id becomes a string and a missing description becomes empty. The organization,
     * the authors and the source link are carried into the PluginDescription.
     */
    fun toMarketplacePlugin(icon: Image) = MarketplacePlugin(
        id = id.toString(),
        xmlId = xmlId,
        name = name,
        description = PluginDescription(
            name,
            description.orEmpty(),
            organization?.let { PluginOrganization(it.name, it.url) },
            authors.map { PluginAuthor(it.name, it.link) },
            sourceCodeUrl,
        ),
        lastUpdateDate = lastUpdateDate,
        icon = icon,
    )
}

/**
 * Mirrors MarketplacePluginsWithCount: plugins is one page, and total is the number of all
 * matches.
 */
@Serializable
data class MarketplacePluginsWithCountDto(val total: Int, val plugins: List<MarketplacePluginDto>)

/** A plugin build as the marketplace's update search answers it. */
@Serializable
data class MarketplacePluginUpdateDto(
    val id: Int,
    val xmlId: PluginId,
    val pluginId: Int,
    val version: String,
    val compatibility: MarketplaceCompatibilityRange? = null,
) {
    /**
     * The compatibility range is not carried over. The build id, the plugin's numeric id as a
     * string, the xml id and the version are.
     */
    fun toUpdate() = MarketplacePluginUpdate(id, pluginId.toString(), xmlId, version)
}

/**
 * The update search's answer: the matching builds and their total count.
 */
@Serializable
data class MarketplaceUpdatesWithCountDto(val total: Int, val updates: List<MarketplacePluginUpdateDto>)

/** One page of marketplace plugins and the number of all that match. */
data class MarketplacePluginsWithCount(val total: Int, val plugins: List<MarketplacePlugin>)
