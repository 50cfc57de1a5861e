/*
 * Resolves an IDE instance's config, system, plugins and logs directories. It first locates the
 * vmoptions file, then reads the matching system property through a provider from
 * VmOptionsManager, and falls back to per-instance defaults when that property is absent. Each
 * public method repeats this lookup on its own and creates a fresh provider per call, so calls
 * share no state.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtilImpl
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * vmOptionsUtil defaults to VmOptionsUtilImpl, so only the VmOptionsManager has to be supplied.
 */
class IntellijDirectoriesPathResolverImpl(
  private val vmOptionsManager: VmOptionsManager,
  private val vmOptionsUtil: VmOptionsUtil = VmOptionsUtilImpl(),
) : IntellijDirectoriesPathResolver {

  override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
    // Without a vmoptions path the method returns null at once and never consults the defaults;
    // every public method opens with this same gate.
    val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return null

    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)
    val configDir = vmOptionsProvider.getSystemProperty("idea.config.path")
    // A property set in vmoptions wins over the default and is expanded as written, without the
    // blank check that defaults pass through.
    if (configDir != null) {
      return ExpandablePath(configDir.value).expanded
    }

    return getCurrentIntelliJConfigurationDirectoryPath(toolInstance)
  }

  override suspend fun resolveSystemDirectoryPath(toolInstance: ToolInstance): Path? {
    val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return null

    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)
    val system = vmOptionsProvider.getSystemProperty("idea.system.path")
    if (system != null) {
      return ExpandablePath(system.value).expanded
    }

    return getCurrentIntelliJSystemDirectoryPath(toolInstance)
  }

  override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path? {
    val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return null

    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)
    val plugins = vmOptionsProvider.getSystemProperty("idea.plugins.path")
    if (plugins != null) {
      return ExpandablePath(plugins.value).expanded
    }

    return getCurrentIntelliJPluginsDirectoryPath(toolInstance)
  }

  override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? {
    val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return null

    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)
    val logs = vmOptionsProvider.getSystemProperty("idea.log.path")
    if (logs != null) {
      return ExpandablePath(logs.value).expanded
    }

    return getCurrentIntelliJLogsDirectoryPath(toolInstance)
  }

  override suspend fun resolveDirectoryPaths(toolInstance: ToolInstance): IDEDirectories? {
    val vmOptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return null
    // Both the vmoptions path and the defaults must resolve, or the result is null.
    val defaults = getCurrentDefaultConfigDirectories(toolInstance) ?: return null

    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)
    val ideDirectories = vmOptionsProvider.getIDEDirectories()

    // The directories read from vmoptions are combined with the defaults by override, giving one
    // IDEDirectories in a single pass instead of four separate lookups.
    return ideDirectories.override(defaults)
  }

  /**
   * Treats a blank default as no directory, so a value of only whitespace gives null rather than
   * an expanded path.
   */
  private fun ExpandablePath.expandIfNotBlank(): Path? {
    if (this.value.isBlank()) {
      return null
    }

    return this.expanded
  }

  /**
   * Fallback used when vmoptions lacks the property: null if the instance has no defaults, or if
   * its config entry is null or blank; the system, plugins and logs helpers below follow the same
   * pattern.
   */
  private fun getCurrentIntelliJConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
    val defaults = getCurrentDefaultConfigDirectories(toolInstance) ?: return null
    return defaults.config?.expandIfNotBlank()
  }

  private fun getCurrentIntelliJSystemDirectoryPath(toolInstance: ToolInstance): Path? {
    val defaults = getCurrentDefaultConfigDirectories(toolInstance) ?: return null
    return defaults.system?.expandIfNotBlank()
  }

  private fun getCurrentIntelliJPluginsDirectoryPath(toolInstance: ToolInstance): Path? {
    val defaults = getCurrentDefaultConfigDirectories(toolInstance) ?: return null
    return defaults.plugins?.expandIfNotBlank()
  }

  private fun getCurrentIntelliJLogsDirectoryPath(toolInstance: ToolInstance): Path? {
    val defaults = getCurrentDefaultConfigDirectories(toolInstance) ?: return null
    return defaults.logs?.expandIfNotBlank()
  }
}
