package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * What a running IDE reports about remote development: a host that clients join through
 * [IntelliJ.joinLink].
 */
sealed interface ToolRemoteDevStatus {
  data class IntelliJ(
    val pid: Long,
    val joinLink: String,
    val isControllerConnected: Boolean,
    val secondsSinceLastControllerActivity: Long,
    val backgroundTasksRunning: Boolean,
    val toolId: ToolId,
    val buildNumber: BuildNumber,
  ) : ToolRemoteDevStatus
}
