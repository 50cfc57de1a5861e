/*
 * Implements DevcontainerLauncher and holds the DevcontainerToolboxAgents registry and a coroutine
 * scope, both passed in through the constructor.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import kotlinx.coroutines.CoroutineScope

class DevcontainerLauncherImpl(
  private val devcontainerToolboxAgents: DevcontainerToolboxAgents,
  private val coroutineScope: CoroutineScope,
) : DevcontainerLauncher {
  override suspend fun launch(devcontainer: Devcontainer) {
    TODO("Removed obsolete code")
  }
}
