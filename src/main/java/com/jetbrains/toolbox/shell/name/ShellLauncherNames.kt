package com.jetbrains.toolbox.shell.name

import com.jetbrains.toolbox.shell.model.getShellLauncherName
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ToolInstance

/** Checks a launcher name the user typed: letters, digits, '.', '_' and '-', not starting with '-' or '.'. */
interface ShellLauncherNameValidator {
  /** An empty name is valid: the tool's default name is used then. */
  fun isValidName(name: String): Boolean
}

class ShellLauncherNameValidatorImpl : ShellLauncherNameValidator {
  private val validName = Regex("[A-Za-z0-9_][A-Za-z0-9._-]*")

  override fun isValidName(name: String): Boolean = name.isEmpty() || validName.matches(name)
}

/** The default launcher name of a tool from the feed. */
interface ShellLauncherDefaultNameResolver {
  fun resolve(tool: AvailableTool): String?
}

object ShellLauncherDefaultNameResolverImpl : ShellLauncherDefaultNameResolver {
  override fun resolve(tool: AvailableTool): String? = tool.intelliJProperties?.shellScriptName
}

/** The launcher name of an installed tool: the name the user gave its channel, else the tool's. */
interface ShellLauncherNameResolver {
  fun resolve(toolInstance: ToolInstance): String?
}

class ShellLauncherNameResolverImpl : ShellLauncherNameResolver {
  override fun resolve(toolInstance: ToolInstance): String? =
    getShellLauncherName(toolInstance.channel)?.takeIf { it.isNotBlank() }
      ?: toolInstance.tool.shellLauncher?.baseName
      ?: AIR_LAUNCHER_NAME.takeIf { toolInstance.tool.toolId == WellKnownApplications.air }

  private companion object {
    const val AIR_LAUNCHER_NAME = "air"
  }
}
