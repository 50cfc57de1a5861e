/*
 * Serializable quality level whose description, name and avoid_better_qualities flag default to
 * empty or false; toFeedType copies all four fields into the feed model class.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationQuality(
    val description: String = "",
    val name: String = "",
    @SerialName("order_value")
    val order: Int,
    @SerialName("avoid_better_qualities")
    val avoidBetterQualities: Boolean = false,
) : Comparable<ApplicationQuality> {
    companion object

    object Factory

    fun toFeedType() =
        com.jetbrains.toolbox.feed.ApplicationQuality(description, name, order, avoidBetterQualities)

    /**
     * Ordering uses order alone, while data-class equality compares all four fields.
     */
    override fun compareTo(other: ApplicationQuality): Int = order.compareTo(other.order)
}
