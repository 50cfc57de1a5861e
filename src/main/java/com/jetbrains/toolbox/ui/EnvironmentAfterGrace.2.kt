package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId

private class EnvironmentAfterGrace(private val id: DevEnvironmentId) {
    /**
     * An empty list gives false; duplicate ids still give true.
     */
    operator fun invoke(environments: List<DevEnvironment>): Boolean {
        val env = environments.find { it.id == id }
        return env != null
    }
}
