package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Activation on product level
 * Activation rules:
 * @property hosts: List of hosts that need to be resolved, must match one of this
 */
@Serializable
data class Activation(
    val hosts: List<String> = emptyList(),

    /**
     * List of product ids that this product should dominate.
     */
    val dominates: List<String> = emptyList(),
) {
    /**
     * Both lists are passed by position, so the argument order must follow the feed constructor's
     * parameter order.
     */
    fun toFeedType(): com.jetbrains.toolbox.feed.Activation = com.jetbrains.toolbox.feed.Activation(hosts, dominates)

    object Factory
}
