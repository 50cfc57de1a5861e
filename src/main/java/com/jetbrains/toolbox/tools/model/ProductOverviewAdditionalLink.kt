/*
 * Serializable link with three required strings, copied field by field into the feed model link.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductOverviewAdditionalLink(val type: String, val name: String, val link: String) {
    object Factory

    fun toFeedType() = com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink(type, name, link)
}
