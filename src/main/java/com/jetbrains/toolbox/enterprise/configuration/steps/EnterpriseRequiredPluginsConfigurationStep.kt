/*
 * Installs enterprise-required plugins into a tool instance and records them on it. With no
 * auto-installed plugins, the enterprise record is cleared. Otherwise any downloaded plugins are
 * installed through EnterpriseRequiredPluginsManager, and the auto-installed list is recorded
 * whether or not the install succeeds. On a failed install the downloaded files are deleted and
 * the original instance is kept.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.io.IOException

@VisibleForTesting
internal class EnterpriseRequiredPluginsConfigurationStep(
  private val fileSystem: FileSystem,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enabledPlugins: EnabledPluginOptionsV2,
  private val downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater
) : EnterpriseToolConfigurationStep {

  override val displayName: LocalizableString = trl("Installing plugins…")


  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    // An empty autoInstalled list returns here even if downloads are present, so they are neither
    // installed nor deleted.
    if (enabledPlugins.autoInstalled.isEmpty()) {
      return enterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
    }

    var updatedToolInstance = toolInstance
    // With auto-installed plugins but no downloads, installation is skipped and the list is still
    // recorded below.
    if (downloadedPlugins.isNotEmpty()) {
      val toolDisplay = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
      Logger.info("Installing TBE required plugins for $toolDisplay")
      // Runs only on the failure path. Results without a path are skipped, and an IOException on
      // one path is logged so the remaining paths are still deleted.
      val deleteDownloadedPlugins = {
        downloadedPlugins.forEach {
          it.downloadResult.path?.let { path ->
            try {
              fileSystem.deleteRecursively(path)
            } catch (e: IOException) {
              Logger.warn(e, "Unable to remove downloaded plugin at $path")
            }
          }
        }
      }

      updatedToolInstance = try {
        enterpriseRequiredPluginsManager.installPlugins(toolInstance, downloadedPlugins, enabledPlugins)
      } catch (e: Exception) {
        deleteDownloadedPlugins()
        // Cleanup runs before the cancellation check, so downloaded files are removed even when
        // the step is cancelled.
        currentCoroutineContext().ensureActive()

        Logger.warn(e, "Failed to install TBE required plugins for $toolDisplay")
        toolInstance
      }
    }

    // After a failed install this records the list on the original instance.
    return enterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseRequiredPlugins(updatedToolInstance, enabledPlugins.autoInstalled)
  }
}
