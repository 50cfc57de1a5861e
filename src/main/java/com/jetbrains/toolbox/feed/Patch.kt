/*
 * Describes one patch going from buildNumberFrom to buildNumberTo for a RemoteOs, with its format,
 * download URL, size, checksums, optional command strings and asserts, all read and written
 * through kotlinx.serialization with custom serializers for build numbers and strings.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

/**
 * When the input omits them, type falls back to PatchFormat.Unknown, command to an empty list and
 * asserts to null; os is private, so outside code cannot read it.
 */
@Serializable
data class Patch(
  @Serializable(with = BuildNumberSerializer::class)
  val buildNumberFrom: BuildNumber,
  @Serializable(with = BuildNumberSerializer::class)
  val buildNumberTo: BuildNumber,
  private val os: RemoteOs,
  val type: PatchFormat = PatchFormat.Unknown,
  @Serializable(with = InterningStringSerializer::class) val downloadUrl: String,
  val downloadSize: Long,
  val checksums: List<RemoteChecksum>,
  val command: List<@Serializable(with = InterningStringSerializer::class) String> = emptyList(),
  val asserts: PatchAsserts? = null
)
