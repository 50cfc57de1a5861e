package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import okio.Path

/**
 * Reports the tools found on disk at each scan, and the directories whose tool went away.
 */
interface LocalToolProvider {
  val update: Flow<DetectedToolUpdate>
}

class LocalToolProviderImpl(
  private val scanner: LocalToolScanner,
  private val pathManager: LocalToolPathManager,
) : LocalToolProvider {
  override val update: Flow<DetectedToolUpdate> = flow {
    var previous = emptySet<Path>()
    pathManager.scans.collect { paths ->
      val found: List<DetectedToolInstance> = scanner.scan(paths).toList()
        .filterIsInstance<DetectedToolUpdate.Changed>()
        .flatMap { it.tools }
      val current = found.mapTo(mutableSetOf()) { it.installationDirectory }
      val removed = previous - current
      if (removed.isNotEmpty()) emit(DetectedToolUpdate.Removed(removed))
      emit(DetectedToolUpdate.Changed(found))
      previous = current
    }
  }
}
