package com.jetbrains.toolbox.gateway

/**
 * A plugin marketplace server, picked in the internal settings by [moniker]. Its base address comes from the
 * `toolbox.marketplace.url` system property.
 */
class MarketplaceInstance(val moniker: String, baseUrl: String) {
    val searchUrl: String = "$baseUrl/api/search/graphql"
    val iconUrl: String = "$baseUrl/api/icon"
    val downloadUrl: String = "$baseUrl/plugin/download"

    override fun toString(): String = moniker

    companion object {
        val PROD = MarketplaceInstance("PROD", System.getProperty("toolbox.marketplace.url") ?: "https://plugins.example")

        val values: List<MarketplaceInstance> = listOf(PROD)
    }
}
