/*
 * Joins the directories that callers added with those every path provider names, and emits the
 * joined list once per scan interval for as long as the flow is collected.
 */
package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class LocalToolPathManagerImpl(
  private val pathProviders: List<LocalToolPathProvider>,
  private val scanIntervalInSeconds: Int,
) : LocalToolPathManager {
  private val added = MutableStateFlow<Map<Path, PathToScan>>(emptyMap())

  override val pathsToScan: Collection<PathToScan> get() = added.value.values

  override val scans: Flow<Collection<PathToScan>> = flow {
    while (true) {
      val provided = pathProviders.flatMap {
        try {
          it.getPathsToScan()
        } catch (e: Exception) {
          // A provider that throws adds nothing to this round, and the other providers still
          // count.
          Logger.warn(e, "Cannot get paths to scan from ${it::class.simpleName}")
          emptyList()
        }
      }
      // Added paths come first, so where both share a path distinctBy keeps the added levels:
      // added (/opt/idea, 1) beats provided (/opt/idea, 0).
      emit((pathsToScan + provided).distinctBy { it.path })
      delay(scanIntervalInSeconds.seconds)
    }
  }

  override fun addPathToScan(path: Path, levels: Int) {
    added.update { it + (path to PathToScan(path, levels)) }
  }

  override fun removePathToScan(path: Path) {
    added.update { it - path }
  }
}
