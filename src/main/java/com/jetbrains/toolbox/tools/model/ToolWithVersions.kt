/*
 * Bundles a tool with its versions and patches for serialization and derives ToolBuild values from
 * them: a stable build computed once on first access, and a sequence of every build.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.provider.getStableVersion
import kotlinx.serialization.Serializable

@Serializable
data class ToolWithVersions(
    val tool: AvailableTool,
    val versions: List<VersionWithBuilds>,
    val patches: Set<ToolPatch>,
) {

    object Factory

    val stableVersionWithBuilds: VersionWithBuilds by lazy { versions.getStableVersion() }

    val stableToolBuild: ToolBuild by lazy {
        val version = stableVersionWithBuilds
        ToolBuild(tool, version.version, version.latestBuild)
    }

    /**
     * Flattens lazily in list order, yielding each version's builds in turn, each paired with that
     * version's number.
     */
    fun asToolBuildSequence(): Sequence<ToolBuild> = versions.asSequence().flatMap { version ->
        version.builds.asSequence().map { build ->
            ToolBuild(tool, version.version, build)
        }
    }
}
