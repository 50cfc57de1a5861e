/*
 * Holds a tool's id, name, stable version name and latest build number as one immutable value.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Private fields cannot be read from outside, yet still count in equals, hashCode and toString;
 * eventGenerator defaults to MOUSE.
 */
data class NewToolInstallUnmanagedInfo(
  private val toolId: ToolId,
  private val toolName: String,
  val stableVersionName: String,
  val latestBuildNumber: BuildNumber,
  private val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE
)
