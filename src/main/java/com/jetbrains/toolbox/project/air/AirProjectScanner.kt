/*
 * Reads Air's recent-ships JSON file from its local storage directory and turns each recorded ship
 * into a detected project. scanSources returns nothing when no Air source is given or the file is
 * absent. Otherwise it decodes the file, builds one project per ship, and tags it with one project
 * source per Air source. Any exception during the scan is logged and yields an empty set.
 */
package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.air.core.airConfigDirectoryPath
import com.jetbrains.toolbox.air.core.ShipsStateData
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.buffer
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class AirProjectScanner(private val fileSystem: FileSystem) {
  internal val localStorage = airConfigDirectoryPath().resolve("localStorage")

  internal val recentShips = localStorage.resolve("recent_ships.2.json")
  private val json = Json {
    ignoreUnknownKeys = true
  }

  internal fun scanSources(sources: Collection<AirSource>): Set<DetectedProject> {
    return try {
      if (sources.isEmpty()) {
        Logger.debug("No Air available or installed, won't detect Air projects")
        return emptySet()
      }

      if (!fileSystem.exists(recentShips)) {
        Logger.debug("Can't detect Air projects, '${recentShips}' doesn't exist")
        return emptySet()
      }

      Logger.info("Detecting Air projects from '${recentShips}'")

      val ships = fileSystem.source(recentShips).buffer().use {
        json.decodeFromStream<ShipsStateData>(it.inputStream())
      }

      // Ships with no locations are dropped; a workspace id joins sorted paths, so locations [/b,
      // /a] give "/a:/b" whatever their stored order.
      return ships.ships.values.mapNotNull { ship ->
        val data = ship.shipState.data
        val locations = data["locations"]?.let { Json.decodeFromString<List<String>>(it) } ?: emptyList()
        val locationAsPath = locations.map { it.toPath() }
        // A missing load time becomes DISTANT_PAST; a non-numeric one throws and, via the catch
        // below, empties the whole result.
        val lastModified = data["lastLoadedTime"]?.let { Instant.fromEpochMilliseconds(it.toLong()) } ?: Instant.DISTANT_PAST
        // Name fallback: stored name, else the first location's last segment (e.g. "/home/u/proj"
        // gives "proj"), else the workspace id.
        val name = data["name"] ?: locationAsPath.firstOrNull()?.name ?: data["workspaceId"]?.let { "Air Workspace $it" } ?: "Air Workspace"

        if (locationAsPath.isEmpty()) null
        else {
          // A single location is a plain project; several locations form a workspace
          val project = locationAsPath.singleOrNull()?.let {
            FileSystemProject(ProjectId(it.toString()),
                              name,
                              IconSet.EMPTY,
                              it,
                              null,
                              lastModified)
          } ?: AirWorkspace(
            ProjectId(locationAsPath.sorted().joinToString(":")),
            name, locationAsPath.toSet(), lastModified)
          // A source with a channelId counts as installed; one without counts as available for its
          // major version.
          val source = sources.map { source ->
            source.channelId?.let {
              InstalledToolProjectSource(lastModified, WellKnownApplications.air, recentShips, it)
            } ?: AvailableToolProjectSource(lastModified, WellKnownApplications.air, recentShips, source.majorVersion)
          }.toSet()
          DetectedProject(project, source)
        }
      }.toSet()
    }
    catch (e: Exception) {
      Logger.error(e, "Can't detect Air projects")
      emptySet()
    }
  }

}
