/*
 * Maps each numeric value from an upstream flow to the versions available for one tool from that
 * minimum version on. It emits them, or null when the facade query returns null, to the wrapped
 * collector. Each queried version becomes one entry, in the same order, and the entry equal to the
 * stable version is flagged.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.getStableVersion
import com.jetbrains.toolbox.tools.provider.queryVersionsOrNull

import kotlinx.coroutines.flow.FlowCollector

class LocalToolStateManagerAvailableVersionsCollector<T>(
    private val collector: FlowCollector<AvailableVersions?>,
    private val manager: LocalToolStateManager,
    private val toolId: ToolId,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A value that is not a Number throws ClassCastException, and fractions are truncated, so
        // 7.5 becomes a minimum of 7.
        val newVersion = (value as Number).toLong()

        val availableVersions = manager.toolsFacade.versions.queryVersionsOrNull(
            toolId,
            AvailableToolsVersion.Min(newVersion)
        )?.let { versions ->
            val stable = versions.getStableVersion()
            AvailableVersions(
                versions.map { version ->
                    val toolVersion = version.version
                    val latestBuild = version.latestBuild
                    // The stable flag compares each entry with getStableVersion's result using
                    // equality. whatsNew is reduced to whether it is present, and only the id and
                    // release of the latest build are kept.
                    AvailableVersions.Version(
                        toolVersion.name,
                        version == stable,
                        toolVersion.whatsNew != null,
                        latestBuild.let { build ->
                            AvailableVersions.Build(
                                build.id,
                                build.released
                            )
                        },
                        toolVersion.quality.name
                    )
                }
            )
        }
        // Null is emitted too, so a failed query still reaches downstream.
        collector.emit(availableVersions)
    }
}
