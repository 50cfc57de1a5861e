/*
 * Serializable filter that accepts a remote feed item only when both its quality order and build
 * pass.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.serialization.Serializable

@Serializable
data class ToolFilter(
    val order: Int,
    val builds: List<String>
) {
    fun isAccepted(item: RemoteFeedItem): Boolean {
        // Lower orders pass: with order 2, an item of order 3 is rejected.
        val orderMatch = item.qualityOrder() <= order
        val buildMatch = builds.contains("") ||
                builds.contains(item.build)
        return orderMatch && buildMatch
    }
}
