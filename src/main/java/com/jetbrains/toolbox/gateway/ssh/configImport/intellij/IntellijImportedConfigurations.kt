/*
 * Groups imported configurations under the tool identifier and tool name they came from.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.platform.tools.ToolId

data class IntellijImportedConfigurations(
  val toolType: ToolId,
  val toolName: String,
  val configurations: List<IntellijImportedConfiguration>
)
