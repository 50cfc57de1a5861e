package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path

/** Where a tool's executable lies, from what is known about the tool. */
fun interface ExecutablePathResolver {
  fun resolve(tool: ToolInfo): Path
}

/** On macOS the executable is the one the bundle's Info.plist names, else the launch command. */
class MacExecutablePathResolver(
  private val fileSystem: FileSystem,
  private val plistResolver: PlistResolver,
) : ExecutablePathResolver {
  override fun resolve(tool: ToolInfo): Path =
    plistResolver.resolveExecutablePath(tool.installDir)?.takeIf { fileSystem.exists(it) }
      ?: tool.command
      ?: error("Tool '${tool.installDir}' has no launch command")
}

/** The executable a launcher starts; it must exist. */
interface ExecutableResolver {
  fun resolve(tool: ToolInfo): Path
}

class ExecutableResolverImpl(
  private val fileSystem: FileSystem,
  private val executablePathResolver: ExecutablePathResolver,
) : ExecutableResolver {
  override fun resolve(tool: ToolInfo): Path {
    val executable = executablePathResolver.resolve(tool)
    check(fileSystem.exists(executable)) { "Executable '$executable' of $tool does not exist" }
    return executable
  }
}
