package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * One build of one tool, as offered by the feed.
 */
data class DistributionId(val toolId: ToolId, val versionName: String, val buildNumber: BuildNumber)
