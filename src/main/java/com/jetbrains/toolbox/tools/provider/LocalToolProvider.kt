package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import okio.FileSystem
import okio.Path

/**
 * Reports the tools found on disk at each scan, and the directories whose tool went away: those no longer on disk at
 * two scans in a row.
 */
interface LocalToolProvider {
  val update: Flow<DetectedToolUpdate>
}

class LocalToolProviderImpl(
  private val scanner: LocalToolScanner,
  private val pathManager: LocalToolPathManager,
  private val fileSystem: FileSystem,
) : LocalToolProvider {
  override val update: Flow<DetectedToolUpdate> = flow {
    var previous = emptySet<Path>()
    var notOnDisk = emptySet<Path>()
    pathManager.scans.collect { paths ->
      val found: List<DetectedToolInstance> = scanner.scan(paths).toList()
        .filterIsInstance<DetectedToolUpdate.Changed>()
        .flatMap { it.tools }
      val current = found.mapTo(mutableSetOf()) { it.installationDirectory }
      // A scan misses a directory that is still there (its desktop entry read while rewritten) or away for a moment
      // (the program's own moves in an update or a roll back): it stays known, and is removed only once it is gone
      val missed = previous - current
      val gone = missed.filterTo(mutableSetOf()) { !fileSystem.exists(it) }
      val removed = gone intersect notOnDisk
      if (removed.isNotEmpty()) emit(DetectedToolUpdate.Removed(removed))
      emit(DetectedToolUpdate.Changed(found))
      notOnDisk = gone - removed
      previous = current + missed - removed
    }
  }
}
