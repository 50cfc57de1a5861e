package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * A tool put in place before the program first ran (read by PreinstalledChannelFileHelper). The
 * program scans [installationDirectory] and takes the channel over with the launch command and
 * arguments given here.
 */
@Serializable
data class PreinstalledChannel(
  @Serializable(ToolIdSerializer::class)
  val toolId: ToolId,
  @Serializable(OkioPathSerializer::class)
  val installationDirectory: Path,
  @Serializable(OkioPathSerializer::class)
  val launchCommand: Path? = null,
  val launchArguments: List<String> = emptyList(),
  val intellijPlatform: IntelliJPlatform? = null,
) {
  @Serializable
  data class IntelliJPlatform(val configDirectories: IDEDirectories)
}
