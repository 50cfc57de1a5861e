package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.Flow
import okio.Path

/**
 * Keeps the directories searched for tools: the channels' own (added as they are created) and
 * those the path providers name.
 */
interface LocalToolPathManager {
  val pathsToScan: Collection<PathToScan>

  /**
   * The paths to search, once at first and again at each scan interval.
   */
  val scans: Flow<Collection<PathToScan>>

  fun addPathToScan(path: Path, levels: Int)

  fun removePathToScan(path: Path)
}
