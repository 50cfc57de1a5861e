package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * [EnterprisePluginSubscriptionsPathResolver] provides the path to file containing TBE plugin subscriptions.
 */
@VisibleForTesting
class EnterprisePluginSubscriptionsPathResolver(
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) {

  /**
   * @return the path to file containing TBE plugin subscriptions or null if the path can't be resolved.
   */
  suspend fun resolvePluginSubscriptionsPath(
    toolInstance: ToolInstance,
  ): Path? {
    // A missing configuration directory is logged and turned into null instead of an exception, so
    // callers must handle an unresolved path.
    val configDirectoryPath = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)
    if (configDirectoryPath == null) {
      Logger.warn(
        "Path to TBE plugin subscriptions can't be " +
        "resolved for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}."
      )
      return null
    }

    // Always two levels below the configuration directory, e.g.
    // "<config>/tbe/tbe-plugin-subscriptions.json". Existence is not checked here.
    return configDirectoryPath.resolve("tbe").resolve("tbe-plugin-subscriptions.json")
  }
}
