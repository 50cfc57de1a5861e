package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.devcontainers.Devcontainer

/** Opens a dev container as a remote environment. */
interface DevcontainerLauncher {
    suspend fun launch(devcontainer: Devcontainer)
}
