package com.jetbrains.toolbox.gateway

/** Where a plugin tells the program of IDEs installed on an environment outside the agent's own installs. */
interface ToolPathRegisterService {
  suspend fun registerToolPaths(environmentId: String, paths: List<String>)
}
