/*
 * Maps the idea.system, idea.config, idea.log and idea.plugins path keys to PathWithVariables
 * fields. Each field has a default, so a missing key does not fail deserialization.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DefaultConfigDirectories(
  @SerialName("idea.system.path") val system: PathWithVariables = PathWithVariables(""),
  @SerialName("idea.config.path") val config: PathWithVariables = PathWithVariables(""),
  @SerialName("idea.log.path") val logs: PathWithVariables = PathWithVariables(""),
  @SerialName("idea.plugins.path") val plugins: PathWithVariables = PathWithVariables(""),
)
