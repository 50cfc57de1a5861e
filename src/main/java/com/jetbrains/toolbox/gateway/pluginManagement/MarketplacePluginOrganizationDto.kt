/*
 * Serializable holder for an organization's name and URL.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePluginOrganizationDto(
    val name: String,
    val url: String
)
