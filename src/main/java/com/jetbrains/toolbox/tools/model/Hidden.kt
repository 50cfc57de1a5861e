package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * Tools the program installs for its own use and does not list: the IDE client and the program
 * itself.
 */
val ToolId.hidden: Boolean
  get() = this == WellKnownApplications.jetBrainsClient || this == WellKnownApplications.toolbox

val EphemeralTool.hidden: Boolean
  get() = toolId.hidden
