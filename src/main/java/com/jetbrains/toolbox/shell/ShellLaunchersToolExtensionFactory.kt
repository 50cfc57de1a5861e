package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.tools.model.AvailableTool

/** Gives a tool from the feed its shell launcher extension, when the feed names a launcher. */
interface ShellLaunchersToolExtensionFactory {
  fun createFrom(tool: AvailableTool): ShellLauncherToolExtension?
}

class ShellLaunchersToolExtensionFactoryImpl(
  private val shellLauncherDefaultNameResolver: ShellLauncherDefaultNameResolver,
  private val installedToolProvider: InstalledToolProvider,
) : ShellLaunchersToolExtensionFactory {
  override fun createFrom(tool: AvailableTool): ShellLauncherToolExtension? =
    shellLauncherDefaultNameResolver.resolve(tool)?.let(::ShellLauncherToolExtension)
}
