/*
 * Treats a tool as having a configurable frontend when it carries a client extension or is the
 * well-known jetBrainsClient application.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.clientExtension

val EphemeralTool.hasConfigurableFrontend: Boolean
    get() = clientExtension != null || toolId == WellKnownApplications.jetBrainsClient
