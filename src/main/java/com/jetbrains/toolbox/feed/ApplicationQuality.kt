package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The feed's form of a release quality (Release, EAP, ...); a lower order is a better quality. */
@Serializable
data class ApplicationQuality(
  val description: String = "",
  val name: String = "",
  @SerialName("order_value")
  val order: Int,
  @SerialName("avoid_better_qualities")
  val avoidBetterQualities: Boolean = false,
)
