/*
 * Serializable sealed description of a tool's identity, version, build numbers, optional build
 * time, extensions and icon; sealing limits implementations to this module and package.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
sealed interface EphemeralTool {
  val toolId: ToolId
  val toolName: String
  val versionName: String
  val buildNumber: BuildNumber
  val buildDateTime: LocalDateTime?
  val ordinalBuildNumber: BuildNumber?
  val extensions: List<ToolExtension>
  val icon: ImageId?
}
