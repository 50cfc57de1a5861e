package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * The repository for all available tools, versions and builds.
 */
@Serializable
data class AvailableTools(val tools: Map<@Serializable(with = ToolIdSerializer::class) ToolId, ToolWithVersions>,
                          /**
                           * The source from which this tool index was loaded.
                           */
                          val source: FeedSource,
                          /**
                           * The time when the tool index was last updated.
                           */
                          @Serializable(with = InstantIso8601Serializer::class) val updatedAt: Instant) {

  companion object {
    /**
     * DISTANT_PAST makes any real update time compare as newer than this placeholder.
     */
    val empty = AvailableTools(mapOf(), FeedSource.Undefined, Instant.DISTANT_PAST)
  }

  /**
   * Retrieves a specified tool build from this catalog by the [toolId], [versionName] and [buildNumber].
   *
   * @returns a [ToolBuild] matching all three, or null if the tool, version or build is not present
   */
  fun get(toolId: ToolId, versionName: String, buildNumber: BuildNumber): ToolBuild? {
    val tool = tools[toolId] ?: return null
    // Only the first version with this name is searched. If a later duplicate-named version holds
    // the build, the result is still null.
    val v = tool.versions.firstOrNull {
        it.version.name == versionName
    } ?: return null
    val build = v.builds.firstOrNull {
      it.id == buildNumber
    } ?: return null
    return ToolBuild(tool.tool, v.version, build)
  }

  /**
   * Retrieves the first build with the given [buildNumber] across all versions of the tool [toolId], or null if none.
   */
  fun get(toolId: ToolId, buildNumber: BuildNumber): ToolBuild? {
    val tool = tools[toolId] ?: return null
    // Versions are scanned in list order, and the first version holding the build wins even if a
    // later version also lists it.
    for (version in tool.versions) {
      val build = version.builds.firstOrNull {
        it.id == buildNumber
      }

      if (build != null)
        return ToolBuild(tool.tool, version.version, build)
    }

    return null
  }

  /**
   * Retrieves any tool builds from this catalog that correspond to the specified parameters.
   * @param toolId the tool to search for; tools superseding it are included as well
   * @param versionFilter a filter for the versions to search for
   * @param buildFilter a filter for the builds to search for
   * @returns a [Set] containing the builds that match the above criteria
   */
  fun filter(toolId: ToolId, versionFilter: (AvailableVersion) -> Boolean, buildFilter: (AvailableBuild) -> Boolean): Set<ToolBuild> {
    // The result is a hash set, so catalog order is lost and equal builds appear only once.
    return tools.values
      .filter {
        // A tool also matches when any tool it supersedes has the requested id, so a query for an
        // older id returns builds of its replacement.
        it.tool.toolId == toolId || it.tool.supersedes.any { t -> t.toolId == toolId }
      }.flatMap { toolWithVersions ->
        toolWithVersions.versions.filter { availableVersion -> versionFilter(availableVersion.version) }
          .flatMap { version ->
            version.builds.filter(buildFilter).map { build -> ToolBuild(toolWithVersions.tool, version.version, build) }
          }
      }.toHashSet()
  }

  object Factory
}
