/*
 * Finds per-version IDE directories on disk that no installed tool owns and reports them by tool
 * and version, plus the VS Code config directory when neither VS Code nor VSCodium is installed.
 * getLeftoverIDEDirectoryPaths collects the expanded config, system, plugins and logs directories
 * of installed IntelliJ-based tools. It then assigns each directory pattern of the visible tools
 * to one tool and scans that tool's patterns through getLeftoverDirs. getLeftoverDirs turns each
 * pattern into a parent directory and a version regex using processPattern. Directories modified
 * after the grace period started are skipped.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.intellij.getResolvedConfigDirectories
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

import java.io.IOException
import java.util.regex.Pattern

import kotlin.time.Duration

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class LeftoverIDEDirectoryProviderImpl(
    private val availableToolsFacade: AvailableToolsFacade,
    private val toolManager: ToolManager,
    private val fileSystem: FileSystem,
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
    private val wellKnownPaths: WellKnownPaths
) : LeftoverIDEDirectoryProvider {

    /**
     * Read from the settings flow on each access, so a changed grace period takes effect on the
     * next scan.
     */
    private val gracePeriod: Duration
        get() = settings.value.internal.leftoverGracePeriod

    override suspend fun getLeftoverIDEDirectoryPaths(): Map<LeftoverTool, Set<Path>> {
        val result = mutableMapOf<LeftoverTool, Set<Path>>()
        // A snapshot of the tool manager model, used both to exclude directories of installed
        // tools and for the VS Code check.
        val installedTools: Map<ChannelId, ChannelState> = toolManager.model.value
        // Anything modified after this instant counts as still in use; with a 7-day grace period,
        // a directory touched yesterday is skipped.
        val gracePeriodStart = clock.now() - gracePeriod

        // directories used by the installed IntelliJ-based tools
        val installedToolDirectories: Set<Path> = installedTools.values
            .filter { it.channel.getIntellij() != null }
            .mapNotNull { it.getResolvedConfigDirectories() }
            .flatMap { listOf(it.config, it.system, it.plugins, it.logs) }
            .mapNotNull { it?.expanded }
            .toSet()

        // getting all available not hidden tools
        val availableTools = availableToolsFacade.tools
            .queryToolsInfoOrNull(ToolPredicate.Not(ToolPredicate.Hidden)) ?: listOf()
        // A pattern declared by several tools appears once per tool here; the grouping below
        // reduces it to one owner.
        val foundPatterns: List<Pair<String, AvailableTool>> = availableTools.flatMap { tool ->
            tool.intelliJProperties?.directoryPatterns?.map { it to tool } ?: listOf()
        }
        // when several tools share a directory pattern, the one with the shortest name is chosen
        val patternToBestTool = foundPatterns.groupBy { it.first }
            .mapValues { (_, patterns) -> patterns.minBy { it.second.name.length }.second }

        // Inverts the pattern-to-owner map so each tool is scanned once with all the patterns it
        // owns. A tool that owns no pattern gets no entry.
        val toolToPattern = patternToBestTool.entries
            .groupBy { it.value } // key: tool, value: entry
            .mapValues { (_, entries) -> entries.map { it.key }.toSet() } // key: tool, value: patterns

        for ((tool, patterns) in toolToPattern) {
            // Android Studio directories are never reported as leftovers
            if (tool.toolId != WellKnownApplications.androidStudio) {
                getLeftoverDirs(patterns, installedToolDirectories, gracePeriodStart)
                    .forEach { (version, paths) ->
                        result[LeftoverTool(tool.toolId, tool.name, version)] = paths
                    }
            }
        }

        // The VS Code entry's key has an empty version, so it cannot collide with a versioned
        // IntelliJ entry.
        getVSCodePaths(availableTools, installedTools)?.let { result += it }

        return result
    }

    /**
     * Returns null when VS Code or VSCodium is installed, when VS Code is not among the available
     * tools, or when its config path is missing or is not a directory.
     */
    private fun getVSCodePaths(
        availableTools: Collection<AvailableTool>,
        installedTools: Map<ChannelId, ChannelState>
    ): Pair<LeftoverTool, Set<Path>>? {
        val isVSCodeTypeInstalled = installedTools.values
            .firstOrNull {
                it.tool.toolId == WellKnownApplications.vsCodium || it.tool.toolId == WellKnownApplications.vsCode
            } != null
        // no leftover VS Code config directory is reported while VS Code or VSCodium is installed
        if (isVSCodeTypeInstalled) {
            return null
        }
        // the VS Code config directory is reported without a version
        availableTools
            .firstOrNull { it.toolId == WellKnownApplications.vsCode }
            ?.let {
                // metadataOrNull yields null for a path that does not exist, so a missing
                // directory falls through to the final null.
                val metadata = fileSystem.metadataOrNull(wellKnownPaths.vSCodeConfigDir)
                if (metadata != null && metadata.isDirectory) {
                    return LeftoverTool(it.toolId, it.name, "") to setOf(wellKnownPaths.vSCodeConfigDir)
                }
            }
        return null
    }

    /**
     * Groups matching directories by the version captured from their names. The same version found
     * through different patterns of one tool is merged into one set. A failure in one pattern is
     * logged, and the remaining patterns are still scanned.
     */
    private fun getLeftoverDirs(
        patterns: Set<String>,
        installedToolDirectories: Set<Path>,
        gracePeriodStart: Instant
    ): Map<String, Set<Path>> {
        val result = mutableMapOf<String, Set<Path>>()
        patterns.forEach { pattern ->
            val (parent, regex) = processPattern(pattern) ?: return@forEach
            try {
                val parentMetadata = fileSystem.metadataOrNull(parent)
                if (parentMetadata?.isDirectory == true) {
                    (fileSystem.listOrNull(parent) ?: listOf()).forEach { candidatePath ->
                        if (!installedToolDirectories.contains(candidatePath)) {
                            // matchEntire requires the whole name to match. For a pattern ending
                            // in "ToolX*", the name "ToolX2023.1" captures "2023.1", while
                            // "ToolX2023.1-old" does not match.
                            val matchResult = regex.matchEntire(candidatePath.name)
                            val version = matchResult?.groups?.get(1)?.value
                            if (version != null) {
                                val metadata = fileSystem.metadataOrNull(candidatePath)
                                if (metadata?.isDirectory == true) {
                                    // A directory whose modification time is unknown is not
                                    // treated as fresh, so it can still be reported.
                                    val modifiedAt = metadata.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
                                    if (modifiedAt != null && modifiedAt > gracePeriodStart) {
                                        Logger.debug("Skipping fresh leftover directory $candidatePath")
                                        // Leaves only the inner forEach lambda, skipping this
                                        // candidate while the rest of the listing continues.
                                        return@forEach
                                    }
                                    // Adds to the set already stored for this version, or starts a
                                    // new one.
                                    result.compute(version) { _, paths ->
                                        return@compute if (paths != null) {
                                            paths + candidatePath
                                        } else {
                                            setOf(candidatePath)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // IO failures are logged without a stack trace; any other exception is logged with
                // it.
                Logger.info("Couldn't process leftover directory pattern $pattern at directory $parent: ${e.message}")
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't process leftover directory pattern $pattern at directory $parent")
            }
        }
        return result
    }

    /**
     * Accepts a pattern only when '*' is its last character. It splits off the parent directory
     * and builds a regex for the name prefix followed by a version.
     */
    private fun processPattern(pattern: String): Pair<Path, Regex>? {
        if (pattern.lastIndexOf('*') != pattern.length - 1) {
            Logger.debug("Malformed directory pattern, expected the only * as the last character, but was $pattern")
            return null
        }
        // Drops the trailing '*'; the remaining last segment becomes the literal name prefix.
        val patternAsPath = pattern.substring(0, pattern.length - 1).toPath()
        val filename = patternAsPath.name
        // A pattern of just "*" leaves an empty name and is rejected here.
        if (filename.isBlank()) {
            Logger.debug("Malformed directory pattern $pattern, no filename")
            return null
        }

        val parent = patternAsPath.parent
        // A bare prefix such as "ToolX*" has no parent directory to list.
        if (parent == null) {
            Logger.debug("Malformed directory pattern $pattern, no parent")
            return null
        }

        try {
            val expandedParent = ExpandablePath(parent.toString()).expanded
            // The prefix is quoted so that dots and other characters match literally. Group 1
            // captures only digits and dots, which getLeftoverDirs uses as the version key.
            val regex = Regex(Pattern.quote(filename) + "([0-9.]+)")
            return expandedParent to regex
        } catch (e: Exception) {
            Logger.debug(e, "Malformed directory pattern $pattern")
            return null
        }
    }

}
