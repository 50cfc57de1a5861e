package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path

/**
 * Installs packages that bring their own installer (such as Windows setup programs).
 */
interface ExternalInstaller {
  /**
   * Whether an installed copy can be updated where it is.
   */
  val supportsInPlaceUpdate: Boolean

  fun supports(toolBuild: ToolBuild): Boolean

  suspend fun install(location: Path, destination: Path)
}

/**
 * Removes tools that came with their own installer.
 */
interface ExternalUninstaller {
  fun supports(installedTool: InstalledTool): Boolean

  suspend fun uninstall(installationDirectory: Path): UninstallResult
}
