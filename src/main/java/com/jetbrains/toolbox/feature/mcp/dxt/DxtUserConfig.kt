package com.jetbrains.toolbox.feature.mcp.dxt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Id of a server in the extension catalogue, e.g. "github". */
@Serializable
@JvmInline
value class DxtServerId(val value: String) {
  override fun toString(): String = value
}

/** Kind of value a template's user-config parameter takes. */
@Serializable
enum class DxtUserConfigParameterType {
  @SerialName("string") STRING,
  @SerialName("number") NUMBER,
  @SerialName("boolean") BOOLEAN,
  @SerialName("file") FILE,
  @SerialName("directory") DIRECTORY,
}

/** One user-config parameter of a template, referenced in its command line as `${user_config.<key>}`. */
@Serializable
data class DxtUserConfigParameter(
  val type: DxtUserConfigParameterType,
  val title: String,
  val description: String? = null,
  val required: Boolean = false,
  val default: List<String> = emptyList(),
  val multiple: Boolean = false,
  val sensitive: Boolean = false,
  val min: Double? = null,
  val max: Double? = null,
)
