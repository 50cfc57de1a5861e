/*
 * Serializable directory name that converts to the feed's DirectoryPath type.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPath(val name: String) {
  fun toFeedType() = com.jetbrains.toolbox.feed.DirectoryPath(name)
  object Factory
}
