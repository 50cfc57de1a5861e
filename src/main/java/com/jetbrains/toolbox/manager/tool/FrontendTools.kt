package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.WellKnownApplications

/**
 * Whether a frontend (the client of a remote IDE) is installed: only then do the settings offer
 * to clean frontends up.
 */
fun ToolManager.hasFrontendTools(): Boolean =
    model.value.values.any { it.tool.toolId == WellKnownApplications.jetBrainsClient }
