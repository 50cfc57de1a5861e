package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides disk usage information for the application and handles disk
 * management operations such as clearing cache and removing leftover IDE
 * directories.
 */
interface ApplicationDiskUsage : CoroutineScope {

  /**
   * Current disk usage.
   */
  val diskUsage: StateFlow<DiskUsage>

  /**
   * Clears the download cache. Suspends until the operation completes.
   */
  suspend fun clearDownloadCache()

  /**
   * Removes the given leftover IDE directories.
   *
   * @param leftoverIDEDirs directories to delete.
   */
  suspend fun removeLeftoverIDEDirs(leftoverIDEDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>
}
