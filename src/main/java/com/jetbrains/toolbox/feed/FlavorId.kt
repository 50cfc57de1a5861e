/*
 * Value class that gives a flavor identifier its own type while it serializes as one string
 * through InterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class FlavorId(
  @Serializable(with = InterningStringSerializer::class)
  val asString: String,
)
