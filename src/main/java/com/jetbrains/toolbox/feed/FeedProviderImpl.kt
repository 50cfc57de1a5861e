/*
 * Turns the nullable V1 remote feed state into a V2 feed state. Each non-null feed is wrapped with
 * the current remote OS, converted to V2, and then trimmed so every tool keeps one version per
 * major version and quality.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class FeedProviderImpl(feedV1: StateFlow<RemoteFeed?>, private val currentRemoteOs: RemoteOs) : FeedProvider {
  /**
   * mapState keeps the result a StateFlow that follows each V1 value; a null V1 feed maps to null.
   */
  override val feed = feedV1.mapState { f ->
    if (f == null) return@mapState null
    val v1WithoutToolboxAndForeignPatches = V1WithoutToolboxAndForeignPatches(f, currentRemoteOs)

    val v2full = v1WithoutToolboxAndForeignPatches.toV2()
    // Only the tool list is reduced; services and plugin hashes pass through from the conversion,
    // and the source comes from the V1 feed.
    FeedV2WithSource(
      v2full.tools.map { tool ->
        // keep only the version with the newest build per major version and quality
        tool.copy(toolVersions = tool.toolVersions.groupBy { it.majorVersion.orMax() to it.quality }
          .values.map { it.maxBy { version -> version.builds.maxOf { it.number } } })
      },
      v2full.services,
      f.source,
      v2full.enterprisePluginHashes,
    )
  }
}
