/*
 * Lists Fleet projects by reading Fleet's recent-ships JSON file. getProjects first picks a Fleet
 * installation from the tool manager's model, then decodes the file. Each ship record with exactly
 * one location becomes a LocalProject whose single open item points at that installation. The base
 * ProjectSource receives the cache manager and a 500 ms duration.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.projects.ProjectSource
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.projects.local.helper.OpenItemHelper
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.milliseconds

internal class FleetProjectSource(
  private val toolManager: ToolManager,
  private val openItemHelper: OpenItemHelper,
  private val fs: FileSystem,
  cacheManager: CacheManager<List<LocalProject>>,
  coroutineScope: CoroutineScope,
) : ProjectSource(cacheManager, 500.milliseconds) {
  override suspend fun getProjects(): List<LocalProject> {
    // Entries are sorted by build number in descending order, so the highest-build Fleet entry is chosen. If that entry
    // is not an InstalledTool, discovery returns an empty list.
    val (entryId, entryValue) = toolManager.model
      .value
      .entries
      .sortedByDescending { it.value.tool.buildNumber }
      .find { it.value.tool.toolId == WellKnownApplications.fleet }
      ?.let { entry ->
        (entry.value.tool as? InstalledTool)?.let { installedTool -> entry.key to ToolInstance(entry.value.channel, installedTool) }
      } ?: run {
      Logger.info("There's no Fleet installed, skipping project discovery")
      return listOf()
    }

    val configDirectory = fleetConfigDirectoryPath()
    val recentShipsFile = configDirectory
      .toPath()
      .resolve("localStorage")
      .resolve("recent_ships.2.json")

    // ignoreUnknownKeys lets decoding succeed when the file has fields that ShipsStateData does
    // not declare.
    val json = Json { ignoreUnknownKeys = true }
    // use closes the buffered source after decoding; a missing or malformed file throws out of
    // getProjects, as nothing here catches it.
    val ships = fs.source(recentShipsFile).buffer().use {
      json.decodeFromStream<ShipsStateData>(it.inputStream())
    }

    return ships.ships.values.mapNotNull { shipRecord ->
      val data = shipRecord.shipState.data

      // The locations entry is itself a JSON-encoded string list, so it is decoded a second time
      // with the default Json.
      val locations = data["locations"]
        ?.let { Json.decodeFromString<List<String>>(it) }
        ?: emptyList()

      // Records with zero or several locations are skipped, e.g. ["/a","/b"] yields no project.
      if (locations.isEmpty() || locations.count() > 1) {
        return@mapNotNull null
      }

      val location = locations.first()
      // lastLoadedTime is read as epoch milliseconds in string form; when absent, DISTANT_PAST is
      // used, and a non-numeric value makes toLong throw.
      val lastModified = data["lastLoadedTime"]
        ?.let { Instant.fromEpochMilliseconds(it.toLong()) }
        ?: Instant.DISTANT_PAST
      val openItem = openItemHelper.getOpenItem(entryId, entryValue, lastModified)

      // Without a stored name, the last path segment is used, e.g. /home/u/app gives app.
      val name = data["name"] ?: location.split("/").lastOrNull() ?: location
      return@mapNotNull LocalProject(
        name = name,
        path = location,
        id = location,
        activityTimestamp = lastModified,
        openItems = setOf(openItem)
      )
    }
  }
}
