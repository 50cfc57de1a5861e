/*
 * Describes one patch entry read from a feed as JSON, taking a tool from one build to another for
 * one OS, with its download URL, size, checksums and optional command, asserts and requirements.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Properties without defaults must be present in the input or decoding fails; a missing type
 * becomes PatchFormat.Unknown, and requirements stays as raw JsonElement values of any shape.
 */
@Serializable
data class RemotePatchItem(
  @SerialName("application_id") @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
  @SerialName("from_build") @Serializable(with = BuildNumberSerializer::class) val buildFrom: BuildNumber,
  @SerialName("to_build") @Serializable(with = BuildNumberSerializer::class) val buildTo: BuildNumber,
  val os: RemoteOs,
  val type: PatchFormat = PatchFormat.Unknown,
  @Serializable(with = InterningStringSerializer::class) val url: String,
  val size: Long,
  val checksums: List<RemoteChecksum>,
  val command: List<@Serializable(with = InterningStringSerializer::class) String> = emptyList(),
  val asserts: PatchAsserts? = null,
  val requirements: Map<@Serializable(with = InterningStringSerializer::class) String, JsonElement>? = null
)
