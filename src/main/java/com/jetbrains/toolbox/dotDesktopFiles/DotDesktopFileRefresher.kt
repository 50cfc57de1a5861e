/*
 * Keeps a desktop-entry launcher file and its icon in step with an installed tool each time the
 * tool is refreshed. onRefresh gathers the launch command, an icon (found on the tool or written
 * to the icon cache) and feed metadata, then writes the merged entries through DotDesktopAccessor.
 * It uses the entries the file held before that write to delete superseded icons, then copies the
 * new icon and calls updateIconCache. The custom entries that updateIconEntry writes are what
 * later refreshes read back to find stale icons, so the writing and the reading must agree on
 * them.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.getLaunchCommand
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.Logger

internal class DotDesktopFileRefresher(
  private val availableTools: AvailableToolsFacade,
  private val dotDesktopAccessor: DotDesktopAccessor,
  private val imageManager: ImageManager,
  private val toolScanner: LocalToolScanner,
  private val dotDesktopFileCommonPath: Path,
  private val dotDesktopIconsCachePath: Path,
  private val fileSystem: FileSystem,
  private val systemCachedDotIconsLocation: SystemCachedDotIconsLocation,
  private val updateIconCache: (java.nio.file.Path) -> Unit,
 ) : OsIntegration, ToolRefreshHandler {
  override val runAfter: Collection<SideEffect> = listOf(ToolIconSideEffect)

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
    // A tool without a launch command gets no desktop file; this and every other early exit
    // returns the instance unchanged.
    val launchCommand = toolInstance.getLaunchCommand() ?: return toolInstance

    // Stops both when the channel has no extension (null) and when it is external; only a non-null
    // false result from isExternal() goes on.
    if (getDotDesktopFileChannelExtension(toolInstance.channel)?.isExternal() != false) {
      return toolInstance
    }
    val dotDesktopFileChannelExtension = getDotDesktopFileChannelExtension(toolInstance.channel) ?: return toolInstance
    val dotDesktopFileName = dotDesktopFileChannelExtension.dotDesktopFileName ?: return toolInstance

    val dotDesktopFilePath = dotDesktopFileCommonPath.resolve(dotDesktopFileName)
    val localToolIcon = resolveToolIcon(toolInstance)

    val dataFromFeed = availableTools.builds.queryBuildOrNull(BuildPredicate.specific(toolInstance.tool.toolId,
      toolInstance.tool.buildNumber,
      toolInstance.tool.versionName))

    // An icon found on the tool wins; only without one is an icon written into
    // dotDesktopIconsCachePath, and that path requires imageManager to be an ImageCache or the
    // cast throws.
    val newIconPath: Path? = (localToolIcon ?: writeIconIfNecessary(fileSystem, imageManager as ImageCache, dotDesktopIconsCachePath, toolInstance, dotDesktopFileName))
    val newIconPathInSystemCache = newIconPath?.removeAllDotSuffixesExceptFileExtension()

    Logger.debug { "Toolbox-Icon-Debug: New icon path $newIconPath. Icon for system cache $newIconPathInSystemCache" }

    // Feed entries go in after the icon entries, so dotDesktopExtraEntries can overwrite any key
    // set above, icon keys included.
    val additionalDotDesktopEntries: Map<String, String> = buildMap {
      // newIconPathInSystemCache is non-null whenever newIconPath is; checking both lets the compiler smart-cast.
      if (newIconPath != null && newIconPathInSystemCache != null) {
        updateIconEntry(newIconPathInSystemCache, newIconPath)
      }
      dataFromFeed?.let {
        put(StandardDotDesktopFileEntries.COMMENT.entryName, it.tool.description)
        it.build.startupWmClass?.let { startupWmClass -> put(StandardDotDesktopFileEntries.STARTUP_WM_CLASS.entryName, startupWmClass) }

        putAll(it.build.dotDesktopExtraEntries)
      }
    }

    val name = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
    // With map plus, keys from additionalDotDesktopEntries replace these defaults; for example, a
    // feed extra entry for Categories replaces "Development;IDE;". The launch command is quoted in
    // Exec so paths with spaces stay one argument.
    val updatedDotDesktopEntries = mapOf(
      StandardDotDesktopFileEntries.NAME.entryName to name,
      StandardDotDesktopFileEntries.EXEC.entryName to """"$launchCommand" %u""",
      StandardDotDesktopFileEntries.VERSION.entryName to "1.0",
      StandardDotDesktopFileEntries.TYPE.entryName to "Application",
      StandardDotDesktopFileEntries.CATEGORIES.entryName to "Development;IDE;",
      StandardDotDesktopFileEntries.TERMINAL.entryName to "false"
    ) + additionalDotDesktopEntries
    Logger.debug { "Toolbox-Icon-Debug: Updating desktop file with $updatedDotDesktopEntries" }
    // The returned map is read as the file's entries before this write, and all icon cleanup below
    // depends on it.
    val previousContent = dotDesktopAccessor.ensureDotDesktopFile(
      dotDesktopFilePath = dotDesktopFilePath,
      dotDesktopEntries = updatedDotDesktopEntries
    )
    Logger.debug { "Toolbox-Icon-Debug: Previous content $previousContent]" }

    // This key is only present if an earlier refresh stored it through updateIconEntry.
    val previousIconPathInSystemCache = previousContent[CustomDotDesktopFileEntries.APP_CACHED_ICON_PATH.entryName]?.toPath()

    if (previousIconPathInSystemCache != null) {
      Logger.debug { "Toolbox-Icon-Debug: Previous icon in the system cache. Deleting]" }
      // The old system-cache icon is deleted before the new one is copied, so when both share a
      // name the fresh copy survives.
      fileSystem.delete(previousIconPathInSystemCache)

      Logger.debug { "Toolbox-Icon-Debug: Removing icon from application cache]" }
      removeIconFromApplicationCache(previousContent, newIconPath)
    }

    // Covers files whose Icon entry held a full path, and deletes that file only when it lies
    // inside dotDesktopIconsCachePath.
    removeIconBasedOnLegacyIconPath(previousContent, newIconPath)

    if (newIconPath != null) {
      Logger.debug { "Toolbox-Icon-Debug: Coping new icon $newIconPath to icon system cache" }
      copyIconToSystemCache(
        fileSystem = fileSystem,
        systemCachedDotIconsLocation = systemCachedDotIconsLocation,
        newIconPath = newIconPath,
        targetFileName = newIconPathInSystemCache?.name,
      )
      // Runs only after the copy, so the rebuilt cache sees the new icon.
      updateIconCache(systemCachedDotIconsLocation.userSpecificStandardIconsThemeLocation.toNioPath())
      Logger.debug { "Toolbox-Icon-Debug: System icon cache updated" }
    }
    return toolInstance
  }

  private fun removeIconFromApplicationCache(
    previousContent: Map<String, String>,
    iconPathInSystemCache: Path?,
  ) {
    // Falls back to the cached icon path when no pre-sanitization name was stored
    val applicationCacheIconName = previousContent[CustomDotDesktopFileEntries.ICON_NAME_BEFORE_SANITIZATION.entryName]
                                   ?: previousContent[CustomDotDesktopFileEntries.APP_CACHED_ICON_PATH.entryName]
                                   ?: return

    val oldIconInApplicationCache = dotDesktopIconsCachePath.resolve(applicationCacheIconName)
    // The stored name is compared with the new icon's file name, so an icon still in use is kept;
    // when no new icon exists, the old file is always deleted.
    if (applicationCacheIconName != iconPathInSystemCache?.name) fileSystem.delete(oldIconInApplicationCache)
  }

  private fun removeIconBasedOnLegacyIconPath(
    previousContent: Map<String, String>,
    newIconPath: Path?,
  ) {
    val previousIconPath = (previousContent[StandardDotDesktopFileEntries.ICON.entryName])?.toPath()
    // All three checks must hold: a stored Icon value, a change of icon, and a location inside the
    // application icon cache, so icons elsewhere are never touched.
    if (previousIconPath != null && previousIconPath != newIconPath && dotDesktopIconsCachePath.contains(previousIconPath)) {
      Logger.debug { "Toolbox-Icon-Debug: Removing old icon from legacy cache]" }
      fileSystem.delete(previousIconPath)
    }
  }

  private suspend fun resolveToolIcon(toolInstance: ToolInstance): Path? {
    // Precedence is bundled icon, then the tool's own icon, then a fresh scan of the installation
    // directory. The scan runs only when both icon fields yield no path.
    return toolInstance.tool.bundledIcon?.toPath()
           ?: toolInstance.tool.icon?.toPath()
           ?: toolScanner.scanTool(toolInstance.channel.installationDirectory)?.icon?.toPath()
  }

  private fun MutableMap<String, String>.updateIconEntry(
    newIconPathInSystemCache: Path,
    iconPathInApplicationCachePath: Path,
  ) {
    // Icon receives a bare name with no directory or extension, so the desktop looks it up in the
    // icon theme rather than by path.
    val value = newIconPathInSystemCache.nameWithoutExtension
    put(StandardDotDesktopFileEntries.ICON.entryName, value)
    // The full scalable-icon path and the pre-sanitization name are stored so the next refresh can
    // find and delete this icon.
    put(
      CustomDotDesktopFileEntries.APP_CACHED_ICON_PATH.entryName,
      systemCachedDotIconsLocation.scalableIconsLocation.resolve(newIconPathInSystemCache.name).toString()
    )
    put(
      CustomDotDesktopFileEntries.APP_ICON_SYSTEM_CACHE_LOCATION.entryName,
      systemCachedDotIconsLocation.userSpecificStandardIconsThemeLocation.toString()
    )
    put(
      CustomDotDesktopFileEntries.ICON_NAME_BEFORE_SANITIZATION.entryName,
      iconPathInApplicationCachePath.name
    )
  }

  private fun ImageId.toPath(): Path? {
    return imageManager.getPathOrNull(this)
  }

  /**
   * Keeps only the text before the first dot plus the last extension. For example,
   * "idea.stable.svg" splits "idea.stable" into ["idea", "stable"] and becomes "idea.svg" in the
   * same directory.
   */
  private fun Path.removeAllDotSuffixesExceptFileExtension(): Path {
    val fileExtension = "." + extensionWithoutDot
    val fileNameWithoutExtension = (nameWithoutExtension).split(".")
    if (fileNameWithoutExtension.isEmpty()) return this
    val strippedFileName = fileNameWithoutExtension.firstOrNull() ?: throw IllegalArgumentException("Icon must have name that is not the extension suffix. Got ${nameWithoutExtension}")
    // A path with no parent comes back as a bare relative file name.
    return parent?.resolve(strippedFileName + fileExtension) ?: (strippedFileName + fileExtension).toPath()
  }
}
