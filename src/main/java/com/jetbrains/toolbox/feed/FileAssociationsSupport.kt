/*
 * Serializable file-association data: extensions stored without a dot, plus an optional argument
 * list that defaults to null. Each string goes through InterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class FileAssociationsSupport(
  val extensionsWithoutDot: Set<@Serializable(with = InterningStringSerializer::class) String>,
  val nonStandardArgsForFileOpening: List<@Serializable(with = InterningStringSerializer::class) String>? = null,
)
