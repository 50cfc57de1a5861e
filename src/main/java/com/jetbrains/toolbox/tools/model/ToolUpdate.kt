package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * How a tool gets to [build]: the whole package, or patches applied to the installed build.
 */
@Serializable
sealed interface ToolUpdate {
  val build: ToolBuild

  @Serializable
  data class Full(override val build: ToolBuild) : ToolUpdate

  @Serializable
  data class Patches(override val build: ToolBuild, val patches: List<ToolPatch>) : ToolUpdate
}
