/*
 * Serializable author record whose name and link are both required when decoding.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePluginAuthorDto(
    val name: String,
    val link: String,
)
