/*
 * Serializable description of a patch that takes a tool from buildNumberFrom to buildNumberTo,
 * with its download URL, size, checksums, format, command and asserts. Both build numbers are
 * encoded through BuildNumberSerializer. The secondary constructor builds one from a feed Patch,
 * copying each field directly except checksums, which are mapped one by one with toToolsType.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.feed.PatchAsserts
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ToolPatch(
  @Serializable(with = BuildNumberSerializer::class)
  val buildNumberFrom: BuildNumber,
  @Serializable(with = BuildNumberSerializer::class)
  val buildNumberTo: BuildNumber,
  val type: PatchFormat = PatchFormat.Unknown,
  val downloadUrl: String,
  val downloadSize: Long,
  val checksums:List<RemoteChecksum>,
  val command: List<String> = emptyList(),
  val asserts: PatchAsserts? = null
) {
  constructor(patch: Patch) : this(
    buildNumberFrom = patch.buildNumberFrom,
    buildNumberTo = patch.buildNumberTo,
    type = patch.type,
    downloadUrl = patch.downloadUrl,
    downloadSize = patch.downloadSize,
    checksums = patch.checksums.map { it.toToolsType() },
    command = patch.command,
    asserts = patch.asserts
  )

  object Factory
}
