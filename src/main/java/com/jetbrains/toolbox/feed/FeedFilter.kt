package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Only allowedTools and feeds accept null; disallowedTools must always be given.
 */
@Serializable
data class FeedFilter(
    // All allowed tools
    val allowedTools: ToolFilter?,
    // All disallowed tools
    val disallowedTools: ToolFilter,
    val feeds: Collection<FeedLocation>?,
    val fromTbe: Boolean
)
