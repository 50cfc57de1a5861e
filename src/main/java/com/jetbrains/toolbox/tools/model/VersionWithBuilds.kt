package com.jetbrains.toolbox.tools.model

/**
 * A version of a tool with its builds.
 */
@kotlinx.serialization.Serializable
data class VersionWithBuilds(val version: AvailableVersion, val builds: List<AvailableBuild>) {
  val latestBuild: AvailableBuild get() = builds.maxBy { it.id }
}
