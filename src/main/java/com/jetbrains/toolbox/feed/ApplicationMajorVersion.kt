package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The feed's form of a major version, e.g. "2025.1". */
@Serializable
data class ApplicationMajorVersion(
  val name: String,
  @SerialName("order_value")
  val order: Int,
)
