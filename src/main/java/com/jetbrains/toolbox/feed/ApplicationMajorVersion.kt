/*
 * Holds a major version as the feed serializes it, with its name interned. It also lets the
 * model's nullable major version fall back to a maximal sentinel.
 */
@file:UseSerializers(InterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** The feed's form of a major version, e.g. "2025.1". */
@Serializable
data class ApplicationMajorVersion(
  val name: String,
  @SerialName("order_value")
  val order: Int,
)

/**
 * A null becomes a sentinel whose order, Int.MAX_VALUE, no other order exceeds.
 */
fun com.jetbrains.toolbox.tools.model.ApplicationMajorVersion?.orMax(): com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
  = this ?: MaxApplicationMajorVersion

private val MaxApplicationMajorVersion = com.jetbrains.toolbox.tools.model.ApplicationMajorVersion("", Int.MAX_VALUE)
