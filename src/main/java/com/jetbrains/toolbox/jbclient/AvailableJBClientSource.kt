package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The thin-client builds known to go with the installed IDEs, by the client each IDE needs. */
class AvailableJBClientSource {
    private val _builds = MutableStateFlow<Map<ToolCounterpart.IntelliJToolCounterpart, ToolBuild>>(emptyMap())
    val builds: StateFlow<Map<ToolCounterpart.IntelliJToolCounterpart, ToolBuild>> = _builds.asStateFlow()

    fun update(builds: Map<ToolCounterpart.IntelliJToolCounterpart, ToolBuild>) {
        _builds.value = builds
    }
}
