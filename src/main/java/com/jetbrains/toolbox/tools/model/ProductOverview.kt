/*
 * Serializable product overview whose fields default to empty when absent in the input,
 * convertible to the feed model.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductOverview(
    @SerialName("html_description")
    val htmlDescription: String = "",
    @SerialName("additional_links")
    val additionalLinks: List<ProductOverviewAdditionalLink> = emptyList()
) {
    object Factory

    /**
     * Converts each additional link through its own toFeedType, so the feed overview holds feed
     * link objects.
     */
    fun toFeedType() =
        com.jetbrains.toolbox.feed.ProductOverview(htmlDescription, additionalLinks.map { it.toFeedType() })
}
