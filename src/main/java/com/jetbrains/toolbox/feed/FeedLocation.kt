/*
 * One feed address to download, with a flag, false by default, for skipping updates when
 * unauthorized.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class FeedLocation(@Serializable(with = InterningStringSerializer::class) val url: String, val shouldSkipUpdateWhenUnauthorized: Boolean = false)
