/*
 * Carries a request to open an IDE in a given environment, optionally naming a project path.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.tools.ToolHint
import com.jetbrains.toolbox.gateway.DevEnvironmentId

data class IdeConnectionRequest(val environmentId: DevEnvironmentId, val toolHint: ToolHint, val projectPathHint: String?)
