/*
 * On each refresh, this looks up icon paths for the tool's build in the available-tools data,
 * resolves them inside the channel's installation directory, and picks the first file that exists
 * and whose modification time differs from the last one seen. Only that file is converted by the
 * image manager and set on a copied tool. In every other case the instance comes back unchanged. A
 * concurrent map shared across all calls keeps the times per path, so an unchanged icon is not
 * converted again.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryBuildsInfoOrNull

import java.util.concurrent.ConcurrentHashMap

import kotlinx.datetime.Instant

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class ToolIconRefresher(
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val availableTools: AvailableToolsFacade
) : ToolRefreshHandler {
    override val sideEffects: Collection<SideEffect> = listOf(ToolIconSideEffect)

    /**
     * Holds the last seen modification time for each resolved path. Entries are only replaced,
     * never removed.
     */
    private val pathToLastModifiedMap: ConcurrentHashMap<Path, Instant> = ConcurrentHashMap()

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val toolId: ToolId = toolInstance.tool.toolId
        val buildNumber: BuildNumber = toolInstance.tool.buildNumber

        val iconPaths = iconPathsFromAvailableTools(toolId, buildNumber).map {
            toolInstance.channel.installationDirectory.resolve(it)
        }

        // Null when no candidate file exists, or when the first existing file has the same time as
        // before.
        val pathToUpdate = firstExistingIfUpdatedOrNull(iconPaths) ?: run {
            Logger.trace("No bundled icon found for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return toolInstance
        }

        Logger.info("Using icon path '$pathToUpdate' for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        // The new time is already recorded at this point, so an icon that fails to convert is not
        // tried again until its file changes.
        val icon = imageManager.convert(pathToUpdate) ?: run {
            Logger.warn("Couldn't process icon at path '$pathToUpdate'")
            return toolInstance
        }

        // Only the icon changes; the tool and the instance are otherwise copied as they were.
        return toolInstance.copy(tool = toolInstance.tool.copy(icon = icon))
    }

    private fun firstExistingIfUpdatedOrNull(paths: Collection<Path>): Path? {
        for (path in paths) {
            Logger.trace("Checking icon at '$path'")
            // A path with no metadata, or with metadata but no timestamp, is skipped and the next
            // path is checked.
            val lastModified = fileSystem.metadataOrNull(path)?.lastModifiedAtMillis?.let {
                Instant.fromEpochMilliseconds(it)
            } ?: run {
                Logger.trace("Icon at '$path' doesn't exist, skipping")
                continue
            }

            // put returns the previous time, which is null on first sight, so the icon is used. If
            // the stored time is 1000 ms and the file still reports 1000 ms, the result is null
            // and later paths are never checked.
            return pathToLastModifiedMap.put(path, lastModified).let {
                if (lastModified != it) {
                    Logger.debug("Using modified icon at '$path' (last modified $lastModified, previous last modified $it)")
                    path
                } else {
                    Logger.trace("Not updating the icon at '$path' as it doesn't appear to have been modified")
                    null
                }
            }
        }
        return null
    }

    /**
     * Returns the paths to the icon file for the tool, according to the AvailableTools API.
     * We first try to return the path to the icon of the same build and toolId, otherwise the
     * icon paths of all the builds for that same tool.
     *
     * @return a collection of paths to the icon, empty if none is available
     */
    private suspend fun iconPathsFromAvailableTools(
        toolId: ToolId,
        buildNumber: BuildNumber,
    ): Collection<Path> {
        // A path for the exact build wins. If that build is unknown or has no icon path, the paths
        // of all builds of the tool are used in the order returned, and builds without a path are
        // dropped.
        availableTools.builds.queryBuildInfoOrNull(BuildPredicate.specific(toolId, buildNumber))?.iconPath?.let {
            return listOf(it)
        }

        return availableTools.builds.queryBuildsInfoOrNull(BuildPredicate.all(toolId))?.mapNotNull { it.iconPath }
            ?: emptyList()
    }
}
