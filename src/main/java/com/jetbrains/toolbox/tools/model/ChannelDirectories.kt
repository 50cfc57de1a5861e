package com.jetbrains.toolbox.tools.model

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
 * Whether the program offers to update and remove the channel's tool. Every channel it holds was
 * installed or taken over by it, so each one does; tools it only launches have no channel.
 */
val Channel.supportsUpdateAndUninstall: Boolean
  get() = true
