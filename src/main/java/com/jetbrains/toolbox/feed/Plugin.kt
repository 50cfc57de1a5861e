package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * A plugin entry of the feed.
 */
@Serializable
data class Plugin(val id: String)
