package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/** Rebuilds the icon theme cache at [iconCachePath], where gtk-update-icon-cache is installed. */
fun updateLinuxIconCache(shellEnvironment: ShellEnvironment, processRunner: ProcessRunner, iconCachePath: java.nio.file.Path) =
  runIfInstalled(shellEnvironment, processRunner, "gtk-update-icon-cache", listOf("-f", "-t", iconCachePath.toString()))

/** Rebuilds the MIME type cache of the `.desktop` files in [applicationsLocation]. */
fun updateMimeTypesCacheDb(shellEnvironment: ShellEnvironment, processRunner: ProcessRunner, applicationsLocation: Path) =
  runIfInstalled(shellEnvironment, processRunner, "update-desktop-database", listOf(applicationsLocation.toString()))

private fun runIfInstalled(shellEnvironment: ShellEnvironment, processRunner: ProcessRunner, executable: String, arguments: List<String>) {
  val path = shellEnvironment.findExecutable(executable) ?: return Logger.info("$executable is not installed")
  try {
    processRunner.executeProcessAndWait(path.toFile(), arguments)
  } catch (t: Throwable) {
    Logger.warn(t, "$executable $arguments failed")
  }
}

/**
 * Puts the tool's icon from the image cache into [iconsLocation], named after its `.desktop` file;
 * an unchanged icon is not written again.
 *
 * @return the icon file, or null when the tool has no cached icon
 */
fun writeIconIfNecessary(
  fileSystem: FileSystem,
  imageCache: ImageCache,
  iconsLocation: Path,
  toolInstance: ToolInstance,
  dotDesktopFileName: Path,
): Path? {
  val imageData = toolInstance.tool.icon?.let(imageCache::resolve) ?: return null
  val extension = if (imageData.type == ImageType.SVG) "svg" else "png"
  val iconPath = iconsLocation / "${dotDesktopFileName.name.removeSuffix(".desktop")}.$extension"
  val current = if (fileSystem.exists(iconPath)) fileSystem.read(iconPath) { readByteArray() } else null
  if (current == null || !current.contentEquals(imageData.bytes)) {
    fileSystem.createDirectories(iconsLocation)
    fileSystem.write(iconPath) { write(imageData.bytes) }
  }
  return iconPath
}

/** Copies the icon into the user's icon theme, where `.desktop` files find it by name. */
fun copyIconToSystemCache(
  fileSystem: FileSystem,
  systemCachedDotIconsLocation: SystemCachedDotIconsLocation,
  newIconPath: Path,
  targetFileName: String?,
) {
  fileSystem.ensureCacheLocation(systemCachedDotIconsLocation.scalableIconsLocation)
  val target = systemCachedDotIconsLocation.scalableIconsLocation / (targetFileName ?: newIconPath.name)
  fileSystem.delete(target)
  fileSystem.copy(newIconPath, target)
}

/** Removes the `.desktop` file and the icons of an uninstalled tool, then refreshes the caches. */
class DotDesktopFileUninstallHandler(
  private val dotDesktopFileCommonPath: Path,
  private val dotDesktopIconsCachePath: Path,
  private val fileSystem: FileSystem,
  private val updateIconsCache: (java.nio.file.Path) -> Unit,
  private val updateMimeTypesCacheDb: (Path) -> Unit,
) : ToolUninstallHandler {
  override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
    val extension = getDotDesktopFileChannelExtension(toolInstance.channel)
    val fileName = extension?.dotDesktopFileName
    if (extension == null || extension.isExternal() || fileName == null) return UninstallResult.NotSupported
    val dotDesktopFile = dotDesktopFileCommonPath.resolve(fileName)
    val entries = readDotDesktopEntries(fileSystem, dotDesktopFile)
    fileSystem.delete(dotDesktopFile)
    entries[CustomDotDesktopFileEntries.APP_CACHED_ICON_PATH.entryName]?.let { fileSystem.delete(it.toPath()) }
    (entries[CustomDotDesktopFileEntries.ICON_NAME_BEFORE_SANITIZATION.entryName])?.let { fileSystem.delete(dotDesktopIconsCachePath / it) }
    entries[CustomDotDesktopFileEntries.APP_ICON_SYSTEM_CACHE_LOCATION.entryName]?.let { updateIconsCache(java.nio.file.Path.of(it)) }
    dotDesktopFileCommonPath.let(updateMimeTypesCacheDb)
    return UninstallResult.Success
  }
}
