/*
 * Brings an installed or updated tool in line with the current enterprise configuration. Tools get
 * enterprise settings while a config and its path are both present, and lose them when the config
 * is gone but the channel still reports enterprise state. For IntelliJ-based tools, calculators
 * first work out VM option and disabled-plugin changes and required plugins are downloaded; the
 * changes that need work are gathered into one EnterpriseToolUpdates. That bundle goes to the
 * restarter, whose doUpdate callback applies each change through its manager, threading one
 * mutable ToolInstance through the steps. Downloaded plugin files are deleted if installing fails
 * or the work is cancelled.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Serves as both an install and an update configurator, so the same configure runs in both flows.
 * toolsOptions is keyed by exact tool id and build number; when the map is null, every lookup
 * misses and enable mode leaves tools unchanged.
 */
class EnterpriseToolSettingsConfigurator(
  private val toolsOptions: Map<AppTypeAndBuild, ToolV2>?,
  private val fileSystem: FileSystem,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
  private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
  private val enterpriseDisabledPluginsManager: EnterpriseDisabledPluginsManager,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter
) : ToolInstallConfigurator, ToolUpdateConfigurator {

  override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Updating configuration…"))
  override val isSilent: Boolean = true

  /**
   * Has three outcomes: a config with a path enables enterprise mode, no config on a tool with
   * enterprise channel state disables it, and anything else returns the instance untouched.
   */
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val toolId = toolInstance.tool.toolId

    // Toolbox itself and JetBrains Client are left as they are
    if (toolId == WellKnownApplications.toolbox) return toolInstance
    if (toolId == WellKnownApplications.jetBrainsClient) return toolInstance

    // The config and the path are read separately, and enable mode needs both to be non-null; a
    // config without a path falls through to the disable branch.
    val enterprise = enterpriseConfigManager.solidConfig.value
    val configPath = enterpriseConfigManager.configPath

    return if (enterprise != null && configPath != null) {
      Logger.info("Enabling TBE mode for ${toolInstance.getToolName()}")
      enableEnterprise(toolInstance, configPath)
    } else {
      if (toolInstance.channel.enterprise != null) {
        Logger.info("Disabling TBE mode for ${toolInstance.getToolName()}")
        disableEnterprise(toolInstance)
      } else {
        toolInstance
      }
    }
  }

  /**
   * If the lookup misses, the instance comes back completely unchanged, without even the
   * expiration notification. For example, the same tool on a build with no entry gets no options.
   */
  private suspend fun enableEnterprise(toolInstance: ToolInstance, configPath: Path): ToolInstance {
    val options = toolsOptions?.get(AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber))
    if (options == null) {
      Logger.warn("Failed to get TBE tool options for ${toolInstance.getToolName()}")
      return toolInstance
    }

    Logger.info("The following TBE options=$options are ready to apply for ${toolInstance.getToolName()}")

    val updatedWithIdeExpirationNotification = toolInstance.applyIdeExpirationNotification(options)
    // Only tools that carry an IntelliJ extension receive VM options and plugin settings; other
    // tools get only the notification.
    return if (toolInstance.tool.getIntellijExtension() != null) {
      updatedWithIdeExpirationNotification.applyIntellijBasedSettings(options, configPath)
    } else {
      updatedWithIdeExpirationNotification
    }
  }

  /**
   * A failure while removing VM options is logged and does not stop the extension stripping below,
   * so the instance still leaves enterprise mode.
   */
  private suspend fun disableEnterprise(toolInstance: ToolInstance): ToolInstance {
    try {
      Logger.info("Removing predefined TBE VM options for ${toolInstance.getToolName()}")
      enterpriseVmOptionsManager.removePredefinedVmOptions(toolInstance)
    } catch (e: Throwable) {
      // If the catch received a cancellation, this rethrows it instead of letting the warning
      // swallow it; the same guard is used in every catch in doUpdate.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Can't remove predefined TBE VM options for ${toolInstance.getToolName()}")
    }

    // Keeps every non-enterprise extension in its original order, so disabling never touches other
    // extensions' data.
    val enterpriseChannelExtensions = toolInstance.channel.extensions.filter { it !is EnterpriseChannelExtension }

    val newChannel = toolInstance.channel.copy(extensions = enterpriseChannelExtensions)
    val enterpriseToolExtensions = toolInstance.tool.extensions.filter { it !is EnterpriseToolExtension }

    val newTool = toolInstance.tool.copy(extensions = enterpriseToolExtensions)

    return toolInstance.copy(channel = newChannel, tool = newTool)
  }

  /**
   * Every existing EnterpriseToolExtension is rebuilt with the new notification, and a fresh one
   * is used when copy yields null. Without one, it is appended, so extensions [A] become [A,
   * EnterpriseToolExtension(n)].
   */
  private fun ToolInstance.applyIdeExpirationNotification(options: ToolV2): ToolInstance {
    val ideExpirationNotification = options.notifications.ideExpiration

    val newTool = if (this.tool.extensions.find { it is EnterpriseToolExtension } != null) {
      this.tool.copy(extensions = this.tool.extensions.map {
        if (it is EnterpriseToolExtension) (it.copy(ideExpirationNotification) ?: EnterpriseToolExtension(ideExpirationNotification)) else it
      })

    } else {
      this.tool.copy(extensions = this.tool.extensions + EnterpriseToolExtension(ideExpirationNotification))
    }
    return this.copy(tool = newTool)
  }

  private suspend fun ToolInstance.applyIntellijBasedSettings(
    options: ToolV2,
    configPath: Path
  ): ToolInstance {
    val toolName = this.getToolName()
    Logger.info("Begin TBE options application for $toolName")
    // The receiver `this` stays the untouched original and is later passed as
    // originalToolInstance; this var collects all patches.
    var toolInstance = this

    // add Enterprise extension to the channel if it is absent
    toolInstance = toolInstance.copy(channel = toolInstance.channel.let { channel ->
      if (!channel.extensions.any { ext -> ext is EnterpriseChannelExtension }) {
        channel.copy(extensions = channel.extensions + EnterpriseChannelExtension())
      } else {
        channel
      }
    })

    // Only fields set below count as pending. In hasOptionsToUpdate, vmOptions counts whenever it
    // is non-null, so the empty list stored for predefined-option changes still triggers an
    // update.
    var pendingUpdates = EnterpriseToolUpdates()

    Logger.info("Filtering out TBE VM options to apply to $toolName")
    // The calculator sees the instance that already has the channel extension, so the with/without
    // helpers below always have an extension to patch.
    val vmOptionsToApply = enterpriseVmOptionsChangesCalculator.calculateChanges(
      toolInstance = toolInstance,
      enterpriseVmOptions = options.vmOptions,
      configPath = configPath
    )

    // Changes are deferred into pendingUpdates. For MissingVmOptionsFile and NoChanges, the
    // channel extension's recorded vmOptions is rewritten right away: cleared for a missing file,
    // set to the desired list when nothing differs.
    when (vmOptionsToApply) {
      is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions -> {
        pendingUpdates = pendingUpdates.copy(vmOptions = emptyList())
      }

      is EnterpriseVmOptionsChangesCalculator.Result.Changes -> {
        pendingUpdates = pendingUpdates.copy(vmOptions = vmOptionsToApply.vmOptions)
      }

      is EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile -> {
        toolInstance = toolInstance.withoutEnterpriseVmOptions()
      }

      is EnterpriseVmOptionsChangesCalculator.Result.NoChanges -> {
        toolInstance = toolInstance.withEnterpriseVmOptions(options.vmOptions.vmOptionsToAdd)
      }
    }

    Logger.info("Filtering out TBE disabled plugins to apply to $toolName")
    val disabledPluginsToApply = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
      toolInstance = toolInstance,
      enterpriseDisabledPlugins = options.disabledPlugins
    )

    // Uses the same split as VM options: only Changes is deferred, while a missing file clears and
    // NoChanges records both plugin lists on the channel extension.
    when (disabledPluginsToApply) {
      is EnterpriseDisabledPluginsChangesCalculator.Result.Changes -> {
        pendingUpdates = pendingUpdates.copy(
          disabledPlugins = disabledPluginsToApply.enterpriseDisabledPlugins,
          notDisabledPlugins = disabledPluginsToApply.enterpriseNotDisabledPlugins
        )
      }

      is EnterpriseDisabledPluginsChangesCalculator.Result.MissingDisabledPluginsFile -> {
        toolInstance = toolInstance.withoutEnterpriseDisabledPlugins()
      }

      is EnterpriseDisabledPluginsChangesCalculator.Result.NoChanges -> {
        toolInstance = toolInstance.withEnterpriseDisabledPlugins(
          disabledPlugins = options.disabledPlugins.disabled,
          notDisabledPlugins = options.disabledPlugins.notDisabled
        )
      }
    }

    // Downloading happens before any restart decision. If there are no auto-installed plugins, the
    // recorded required plugins are reset to an empty list instead.
    val pluginsToInstall = if (options.enabledPlugins.autoInstalled.isNotEmpty()) {
      Logger.info("Downloading TBE plugins to install for $toolName")
      enterpriseRequiredPluginsManager.downloadPlugins(
        toolInstance = toolInstance,
        enabledPlugins = options.enabledPlugins
      )
    } else {
      toolInstance = toolInstance.withoutEnterpriseRequiredPlugins()
      emptyList()
    }

    if (pluginsToInstall.isNotEmpty()) {
      // Keeps the auto-installed settings whose value matches a downloaded pluginId. For example,
      // settings [a, b] with download results for [a] give [setting a].
      pendingUpdates = pendingUpdates.copy(requiredPlugins = options.enabledPlugins.autoInstalled.map { it.enterpriseSetting }.filter { enterpriseSetting -> pluginsToInstall.find { results -> results.pluginId == enterpriseSetting.value } != null })
    }

    // Deletes each downloaded path and logs a failure for one path without stopping the rest. It
    // runs after a failed install and on cancellation.
    val deleteDownloadedPlugins = {
      for (pluginToInstall in pluginsToInstall) {
        try {
          fileSystem.deleteRecursively(pluginToInstall.downloadResult.path)
        } catch (e: Throwable) {
          Logger.warn(e, "Unable to remove downloaded plugin at ${pluginToInstall.downloadResult.path}")
        }
      }

      Logger.info("Removed downloaded TBE plugins at ${pluginsToInstall.map { it.downloadResult.path }} for $toolName")
    }

    val hasOptionsToUpdate =
      pendingUpdates.vmOptions != null ||
        !pendingUpdates.disabledPlugins.isNullOrEmpty() ||
        !pendingUpdates.notDisabledPlugins.isNullOrEmpty() ||
        !pendingUpdates.requiredPlugins.isNullOrEmpty()

    // With nothing pending, the instance carries only the record-keeping patches above, and the
    // restarter is not involved.
    if (!hasOptionsToUpdate) {
      Logger.info("There are no TBE options updates for $toolName")
      return toolInstance
    }

    try {
      Logger.info("The following TBE options updates $pendingUpdates are available for $toolName")
      // The restarter gets the original instance, the pending bundle, the patched instance and
      // doUpdate; its return value becomes the result. doUpdate reads and reassigns the outer
      // toolInstance, so each step starts from the previous step's output.
      toolInstance = enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(
        originalToolInstance = this,
        toolSettingsToUpdate = pendingUpdates,
        patchedToolInstance = toolInstance,
        doUpdate = {
          if (vmOptionsToApply is EnterpriseVmOptionsChangesCalculator.Result.Changes) {
            Logger.info("Applying TBE VM options to $toolName")
            try {
              toolInstance = enterpriseVmOptionsManager.applyVmOptions(
                toolInstance = toolInstance,
                vmOptionsToApply = vmOptionsToApply.vmOptions,
                enterpriseVmOptions = options.vmOptions,
                configPath = configPath
              )
            } catch (e: Throwable) {
              currentCoroutineContext().ensureActive()
              Logger.warn(e, "Failed to apply TBE VM options for $toolName")
            }
          }

          if (vmOptionsToApply is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions) {
            Logger.info("Applying predefined TBE VM options to $toolName")
            try {
              // Called for its effect only; toolInstance isn't reassigned here.
              enterpriseVmOptionsManager.setPredefinedVmOptions(toolInstance = toolInstance, configPath = configPath)
            } catch (e: Throwable) {
              currentCoroutineContext().ensureActive()
              Logger.warn(e, "Failed to apply predefined TBE VM options for $toolName")
            }
          }

          if (disabledPluginsToApply is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
            Logger.info("Applying TBE disabled plugins to $toolName")
            try {
              toolInstance = enterpriseDisabledPluginsManager.applyDisabledPlugins(
                toolInstance = toolInstance,
                disabledPluginsToApply = disabledPluginsToApply.disabledPlugins,
                enterpriseDisabledPlugins = options.disabledPlugins
              )
            } catch (e: Throwable) {
              currentCoroutineContext().ensureActive()
              Logger.warn(e, "Failed to apply TBE disabled plugins for $toolName")
            }
          }

          if (pluginsToInstall.isNotEmpty()) {
            Logger.info("Installing TBE required plugins for $toolName")
            try {
              toolInstance = enterpriseRequiredPluginsManager.installPlugins(
                toolInstance = toolInstance,
                pluginsToInstall = pluginsToInstall,
                enabledPlugins = options.enabledPlugins
              )
            } catch (e: Throwable) {
              currentCoroutineContext().ensureActive()
              // After a failed install, the downloaded files are removed before the warning, and
              // the instance keeps its pre-install state.
              deleteDownloadedPlugins()
              Logger.warn(e, "Failed to install TBE required plugins for $toolName")
            }
          }

          toolInstance
        })
    } catch (cancellationException: CancellationException) {
      // downloaded plugins can be dangling if install / update is cancelled
      deleteDownloadedPlugins()
      // Only cancellation is caught at this level; it is rethrown after cleanup so the caller
      // still sees it.
      throw cancellationException
    }

    Logger.info("Finish TBE options application for $toolName")
    return toolInstance
  }

  private fun ToolInstance.getToolName() = this.channel.displayNameWithVersion(this.tool)

  /**
   * Replaces vmOptions on every EnterpriseChannelExtension and leaves all other extensions as they
   * are. A channel without one is returned unchanged in content, and passing null clears the
   * value.
   */
  private fun ToolInstance.withEnterpriseVmOptions(vmOptions: List<EnterpriseSetting>?): ToolInstance {
    return copy(
      channel = channel.copy(
        extensions = channel.extensions.map {
          if (it is EnterpriseChannelExtension) it.copy(vmOptions = vmOptions) else it
        }
      )
    )
  }

  private fun ToolInstance.withoutEnterpriseVmOptions(): ToolInstance {
    return withEnterpriseVmOptions(null)
  }

  /**
   * Sets both plugin lists together on each EnterpriseChannelExtension, so one list can never be
   * left stale while the other is updated.
   */
  private fun ToolInstance.withEnterpriseDisabledPlugins(
    disabledPlugins: List<EnterpriseSetting>?,
    notDisabledPlugins: List<EnterpriseSetting>?
  ): ToolInstance {
    return copy(
      channel = channel.copy(
        extensions = channel.extensions.map {
          if (it is EnterpriseChannelExtension) it.copy(
            disabledPlugins = disabledPlugins,
            notDisabledPlugins = notDisabledPlugins
          ) else it
        }
      )
    )
  }

  private fun ToolInstance.withoutEnterpriseDisabledPlugins(): ToolInstance {
    return withEnterpriseDisabledPlugins(disabledPlugins = null, notDisabledPlugins = null)
  }

  /**
   * Unlike the VM option and disabled-plugin helpers, this one resets to an empty list rather than
   * null.
   */
  private fun ToolInstance.withoutEnterpriseRequiredPlugins(): ToolInstance {
    return copy(
      channel = channel.copy(
        extensions = channel.extensions.map {
          if (it is EnterpriseChannelExtension) it.copy(requiredPlugins = emptyList()) else it
        }
      )
    )
  }
}
