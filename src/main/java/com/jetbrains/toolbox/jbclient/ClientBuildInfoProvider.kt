package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild

/** The thin-client build that goes with a remote IDE, from the client feed. */
interface ClientBuildInfoProvider {
    suspend fun getBuild(version: ToolCounterpart): ToolBuild?
}
