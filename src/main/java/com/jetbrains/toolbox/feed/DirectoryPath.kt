/*
 * Serializable wrapper for a directory name, whose string goes through InterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPath(
  @Serializable(with = InterningStringSerializer::class) val name: String,
)
