package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import okio.Path

/**
 * Looks for installed tools on disk.
 */
interface LocalToolScanner {
  /**
   * Searches each path and, [PathToScan.levels] deep, its subdirectories.
   */
  fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate>

  suspend fun scanTool(path: Path): DetectedToolInstance?
}

/**
 * A directory to search for tools: 0 [levels] checks only the directory itself, 1 also its
 * subdirectories, and so on.
 */
open class PathToScan(val path: Path, val levels: Int) {
  override fun equals(other: Any?): Boolean = other is PathToScan && other.path == path && other.levels == levels
  override fun hashCode(): Int = 31 * path.hashCode() + levels
  override fun toString(): String = "PathToScan($path, $levels)"
}

/**
 * A directory named by a Linux desktop entry.
 */
class PathToScanWithDotDesktop(path: Path, levels: Int, val desktopFile: Path) : PathToScan(path, levels)

/**
 * What changed among the tools on disk.
 */
sealed interface DetectedToolUpdate {
  data class Changed(val tools: List<DetectedToolInstance>) : DetectedToolUpdate

  data class Removed(val paths: Set<Path>) : DetectedToolUpdate
}

/**
 * Names directories to search, such as those a system registry lists.
 */
interface LocalToolPathProvider {
  suspend fun getPathsToScan(): Collection<PathToScan>
}
