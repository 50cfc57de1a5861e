/*
 * Holds a serializable vendor id and a name that defaults to empty, copied unchanged into the feed
 * package's Vendor.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
    val id: String,
    val name: String = "",
) {
    fun toFeedType(): com.jetbrains.toolbox.feed.Vendor =
        com.jetbrains.toolbox.feed.Vendor(id, name)

    object Factory

}
