/*
 * Keeps shell launchers in step with the launchers directory and the installed tools. Each
 * emission of the directory or the tool model runs update, which deletes earlier-written files
 * that are no longer wanted, writes the wanted ones and tells the listeners; a listener on Windows
 * keeps bash launchers beside them the same way. update does not suspend, so under collectLatest
 * one call finishes before the next.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.shell.creator.ShellLauncherCreator
import com.jetbrains.toolbox.shell.creator.ScriptCreator
import com.jetbrains.toolbox.shell.generator.WindowsBashLauncherGenerator
import com.jetbrains.toolbox.shell.model.ShellLauncherChannelExtension
import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.modules.PolymorphicModuleBuilder
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/** Told after the launchers in [directory] were written, by launcher name. */
interface ShellLaunchersStateListener {
  fun onLaunchersUpdated(directory: Path, tools: Map<String, ToolInfo>)
}

/**
 * Keeps one launcher per installed tool in the launchers directory while the launchers are on:
 * written when a tool or the directory changes, removed when its tool is gone. Only the files this
 * process wrote are ever removed.
 */
class ShellLaunchersManagerImpl(
  private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
  private val toolManager: ToolManager,
  private val shellLauncherCreator: ShellLauncherCreator,
  private val shellLauncherNameResolver: ShellLauncherNameResolver,
  private val installedToolProvider: InstalledToolProvider,
  private val fileSystem: FileSystem,
  private val shellLaunchersStateListeners: List<ShellLaunchersStateListener>,
  coroutineScope: CoroutineScope,
) {
  /**
   * Files this instance created; only these are ever deleted.
   */
  private val written = mutableSetOf<Path>()
  private var lastDirectory: Path? = null

  init {
    coroutineScope.launch(Dispatchers.IO) {
      // The model's value is ignored; its emission only triggers a recompute.
      shellLaunchersDirectoryManager.launchersDirectory
        .combine(toolManager.model) { directory, _ -> directory }
        .collectLatest { directory -> update(directory) }
    }
  }

  private fun update(directory: Path?) {
    // With no directory nothing is wanted, so every written file is stale; the map lambda never
    // runs on an empty map, so the !! is not reached then. Moving from directory A to B likewise
    // makes all of A's files stale.
    val wanted = if (directory == null) emptyMap() else launchersIn(directory)
    (written - wanted.keys.map { directory!! / it }.toSet()).forEach { stale ->
      runCatching { fileSystem.delete(stale) }.onFailure { Logger.warn(it, "Could not remove launcher $stale") }
      // Dropped even when deletion failed, so the file is not tried again.
      written -= stale
    }
    if (directory == null) {
      // An empty map for the last directory lets listeners remove their own files.
      lastDirectory?.let { last -> shellLaunchersStateListeners.forEach { it.onLaunchersUpdated(last, emptyMap()) } }
      lastDirectory = null
      return
    }
    lastDirectory = directory
    wanted.forEach { (fileName, tool) ->
      val file = directory / fileName
      try {
        shellLauncherCreator.createLauncher(tool, file)
        // Recorded only after a successful write.
        written += file
      } catch (t: Throwable) {
        Logger.warn(t, "Could not write the launcher $file")
      }
    }
    // Listeners get names without .cmd, e.g. "idea.cmd" becomes "idea"; other systems have no
    // suffix to strip.
    shellLaunchersStateListeners.forEach { it.onLaunchersUpdated(directory, wanted.mapKeys { (name, _) -> name.removeSuffix(".cmd") }) }
  }

  /** The visible tools by launcher file name; the first tool keeps a name two tools share. */
  private fun launchersIn(directory: Path): Map<String, ToolInfo> {
    val extension = if (Os.isWindows) ".cmd" else ""
    // Hidden tools get no launcher; tools that share a name are grouped, so one file per name is
    // written.
    return installedToolProvider.getInstalledTools()
      .filterNot { it.hidden }
      .groupBy { it.launcherName + extension }
      .mapValues { (name, tools) ->
        if (tools.size > 1) Logger.info("Launcher name $name in $directory is taken by ${tools.size} tools, the first keeps it")
        // The first in the provider's order wins.
        tools.first()
      }
  }
}

/** On Windows, writes a bash launcher beside each batch launcher, for the bash of Git for Windows. */
class WindowsBashLaunchersManager(
  windowsBashLauncherGenerator: WindowsBashLauncherGenerator,
  private val fileSystem: FileSystem,
) : ShellLaunchersStateListener {
  private val creator = ScriptCreator(windowsBashLauncherGenerator, fileSystem)
  private val written = mutableSetOf<Path>()

  /**
   * Same stale-file logic as the manager; an empty map removes every bash launcher written
   * earlier.
   */
  override fun onLaunchersUpdated(directory: Path, tools: Map<String, ToolInfo>) {
    (written - tools.keys.map { directory / it }.toSet()).forEach { stale ->
      runCatching { fileSystem.delete(stale) }.onFailure { Logger.warn(it, "Could not remove the bash launcher $stale") }
      written -= stale
    }
    // Bash launchers take the names without .cmd, so each one sits beside its batch launcher.
    tools.forEach { (name, tool) ->
      runCatching { creator.createLauncher(tool, directory / name) }
        .onSuccess { written += directory / name }
        .onFailure { Logger.warn(it, "Could not write the bash launcher $name") }
    }
  }
}

/** Lets tools and channels with shell launcher extensions be saved and read back. */
class ShellLauncherExtensionRegistrar : ExtensionRegistrar {
  override fun registerChannelSerializer(builder: PolymorphicModuleBuilder<in ChannelExtension>) {
    // Registered so that the polymorphic extensions decode by their serial names.
    builder.subclass(ShellLauncherChannelExtension::class, ShellLauncherChannelExtension.serializer())
  }

  override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
    builder.subclass(ShellLauncherToolExtension::class, ShellLauncherToolExtension.serializer())
  }
}
