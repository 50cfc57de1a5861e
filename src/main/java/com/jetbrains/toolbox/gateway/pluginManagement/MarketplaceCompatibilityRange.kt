/*
 * Describes the builds a marketplace plugin supports as a serializable pair of inclusive numeric
 * bounds. Both bounds come from MarketplacePluginFetcher.convertSemverToLong, which turns
 * BuildNumber values into numbers.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceCompatibilityRange(val gte: Long? = null, val lte: Long? = null) {
    constructor(from: BuildNumber, to: BuildNumber?) : this(
        MarketplacePluginFetcher.convertSemverToLong(from),
        to?.let { MarketplacePluginFetcher.convertSemverToLong(it) }
    )

    /**
     * The version is converted the same way as the bounds, so the check compares numbers on one
     * scale, and both ends count as inside.
     */
    fun contains(version: BuildNumber): Boolean {
        val buildNumber = MarketplacePluginFetcher.convertSemverToLong(version)
        // Without an upper bound the range is open-ended.
        return if (lte == null) buildNumber >= gte!! else buildNumber in gte!!..lte
    }
}
