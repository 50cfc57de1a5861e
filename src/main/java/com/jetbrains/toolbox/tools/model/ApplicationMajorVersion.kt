/*
 * Serializable major version whose identity and ordering come only from the order value, read from
 * the order_value key; toFeedType copies name and order into the feed model class.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(
    val name: String,
    @SerialName("order_value")
    val order: Int,
) : Comparable<ApplicationMajorVersion> {
    companion object

    object Factory

    override fun equals(other: Any?): Boolean =
        other is ApplicationMajorVersion && order == other.order

    override fun hashCode(): Int = order.hashCode()

    override fun toString(): String = "MajorVersion: $name"

    fun toFeedType() = com.jetbrains.toolbox.feed.ApplicationMajorVersion(name, order)

    /**
     * The sign of the difference gives the ordering: for example, orders 3 and 5 yield -2, so 3
     * sorts first.
     */
    override fun compareTo(other: ApplicationMajorVersion): Int = order - other.order
}
