package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.modules.PolymorphicModuleBuilder

/**
 * Something a refresh handler produces, such as a tool's icon file; handlers that need it run
 * after the one that produces it.
 */
interface SideEffect

/** The tool's icon file, written by the icon refresher. */
object ToolIconSideEffect : SideEffect

/**
 * Brings a tool instance up to date on each refresh.
 */
interface ToolRefreshHandler : ToolConfigurator {
  val sideEffects: Collection<SideEffect> get() = emptyList()
  val runAfter: Collection<SideEffect> get() = emptyList()

  suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance
}

/**
 * Ties a tool into the system (shortcuts, registry, desktop entries); hidden tools get none.
 */
interface OsIntegration : ToolRefreshHandler

interface ToolInstallConfigurator : ToolConfigurator {
  /**
   * A silent configurator shows no progress of its own.
   */
  val isSilent: Boolean get() = false

  suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance
}

interface ToolUpdateConfigurator : ToolConfigurator {
  val isSilent: Boolean get() = false

  suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance
}

/**
 * A configurator that does the same after an install, an update and a reconfiguration.
 */
abstract class UniversalToolConfigurator : ToolInstallConfigurator, ToolUpdateConfigurator, ToolReconfigurator {
  override val isSilent: Boolean get() = false

  abstract suspend fun configure(toolInstance: ToolInstance): ToolInstance

  override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)

  override suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance = configure(toolInstance)

  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)
}

/**
 * Runs before a tool is removed; anything but Success stops the removal.
 */
interface ToolUninstallHandler : ToolConfigurator {
  suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult
}

interface ResetToolSettingsHandler : ToolConfigurator {
  suspend fun resetSettings(toolInstance: ToolInstance): ToolInstance
}

/**
 * Extra per-tool data; subclasses are registered through [ExtensionRegistrar].
 */
interface ToolExtension

/**
 * Registers the extension subclasses of one feature for polymorphic serialization.
 */
interface ExtensionRegistrar {
  fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {}

  fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {}
}

/**
 * Orders handlers so that each runs after those producing the side effects it needs; among
 * handlers free to run, the higher priority goes first. Handlers in a cycle keep their priority
 * order at the end.
 */
fun List<ToolRefreshHandler>.sortedTopologically(): List<ToolRefreshHandler> {
  val pending = sortedBy { it.priority }.toMutableList()
  val result = ArrayList<ToolRefreshHandler>(size)
  while (pending.isNotEmpty()) {
    val next = pending.firstOrNull { handler ->
      handler.runAfter.none { effect -> pending.any { it !== handler && effect in it.sideEffects } }
    } ?: pending.first()
    pending.remove(next)
    result.add(next)
  }
  return result
}
