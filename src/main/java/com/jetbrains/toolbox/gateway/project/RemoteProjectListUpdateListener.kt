package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.gateway.DevEnvironmentId

/** Told the projects that a plugin knows of an environment before the program connects to it. */
interface RemoteProjectListUpdateListener {
    fun onProjectListUpdated(environmentId: DevEnvironmentId, projects: List<CachedProjectStub>)
}
