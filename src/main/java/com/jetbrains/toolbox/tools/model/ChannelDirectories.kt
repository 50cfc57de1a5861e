package com.jetbrains.toolbox.tools.model

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.io.isWritable
import okio.FileSystem

/**
 * Whether the channel's installation directory may be replaced or removed: the directory, when it
 * exists, and the directory that holds it must both be writable.
 */
fun Channel.canOverwriteInstallationDirectory(fileSystem: FileSystem): Boolean {
  val directory = installationDirectory
  val parent = directory.parent ?: return false
  return (!fileSystem.exists(directory) || fileSystem.isWritable(directory)) &&
    fileSystem.exists(parent) && fileSystem.isWritable(parent)
}

@JvmName("canOverwriteInstallationDirectoryOf")
fun canOverwriteInstallationDirectory(channel: Channel, fileSystem: FileSystem): Boolean =
  channel.canOverwriteInstallationDirectory(fileSystem)

/**
 * The name of the [index]th channel directory for this build's tool: on macOS an app bundle named
 * after the tool ("Tool.app", "Tool 2.app"), elsewhere the tool's name in lower case with dashes
 * ("tool", "tool-2").
 */
fun ToolBuild.directoryName(os: Os, index: Int): String = when (os) {
  Os.Mac -> if (index > 1) "${tool.name} $index.app" else "${tool.name}.app"
  else -> {
    val name = tool.name.lowercase().replace(Regex("[^a-z0-9.]+"), "-").trim('-').ifEmpty { tool.toolId.value }
    if (index > 1) "$name-$index" else name
  }
}
