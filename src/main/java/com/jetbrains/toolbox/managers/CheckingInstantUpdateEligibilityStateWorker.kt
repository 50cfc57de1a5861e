/*
 * Decides whether a downloaded update to an IntelliJ-based tool is eligible for instant update,
 * answering with Eligible or NotEligible. handle first checks the settings flag and that the tool
 * is installed. It then scans the unpacked update directory to build a tool instance located there
 * and resolves that instance's IDE directories. It rejects the update if any of those expanded
 * paths is also used by another tool the tool manager knows about.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class CheckingInstantUpdateEligibilityStateWorker(
    private val settings: StateFlow<SelfSettings>,
    private val toolManagerProvider: ToolManagerProvider,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val toolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
) : ChannelStateWorker<ChannelState.CheckingInstantUpdateEligibility> {

    override val state = ChannelState.CheckingInstantUpdateEligibility::class

    /**
     * Resolved on the first call to handle rather than at construction.
     */
    private val toolManager by lazy { toolManagerProvider.getToolManager() }

    override suspend fun handle(state: ChannelState.CheckingInstantUpdateEligibility): ChannelEvent {
        // Cheap checks run first, so a disabled feature or a tool that is not installed never
        // triggers a directory scan.
        if (!settings.value.internal.enableInstantUpdate || state.tool !is InstalledTool) {
            return ChannelEvent.NotEligible
        }

        val intellij = state.channel.intellij
            ?: run {
                Logger.debug("Instant update not possible for non-IntelliJ tools")
                return ChannelEvent.NotEligible
            }

        val tool = state.tool
        val toolBuild = state.build
        // The scanned directory contents are merged with the tool and build data into the tool
        // description for the new version.
        val updatedToolInstance = toolScanner.scanTool(state.unpackedToolDirectory).let { detectedToolInstance ->
            toolInstanceHelper.updateToolFromToolBuildAndDetected(
                tool = tool,
                toolBuild = toolBuild,
                detectedToolInstance = detectedToolInstance
            )
        }

        // The channel is copied with its installation directory set to the unpacked directory, so
        // directory resolution below sees the new location.
        val toolInstance = ToolInstance(
            channel = state.channel.copy(installationDirectory = state.unpackedToolDirectory),
            tool = updatedToolInstance
        )

        // A null result from override also ends with NotEligible.
        val ideDirectories = intellij.ideDirectories.override(intellijDirectoriesPathResolver.resolveDirectoryPaths(toolInstance))
            ?: run {
                Logger.debug("Instant update not possible for non-IntelliJ tools")
                return ChannelEvent.NotEligible
            }

        // Collects the expanded IDE directory paths of every other known tool. The tool being
        // updated is matched by its current installation directory and left out, so its own old
        // directories never count as shared.
        val allIDEDirectories = toolManager.model.value
            .values
            .filterNot { it.channel.installationDirectory == state.channel.installationDirectory } // filter-out the instance being updated
            .mapNotNull { it.toToolInstanceOrNull() } // map to tool instance
            .mapNotNull { intellijDirectoriesPathResolver.resolveDirectoryPaths(it) } // map to IDE directories instance
            .flatMap { it.allPaths }
            .map { it.expanded }
            .toSet()

        ideDirectories
            .allPaths
            .map { it.expanded }
            .forEach {
                // For example, if another tool's configuration directory expands to the same path
                // as this one, the check stops at that first match.
                if (allIDEDirectories.contains(it)) {
                    Logger.debug("Instant update not possible: IDE directory '$it' is shared between several tools")
                    return ChannelEvent.NotEligible
                }
            }

        // Eligible carries the original installed tool together with the new instance located in
        // the unpacked directory.
        return ChannelEvent.Eligible(tool, toolInstance)
    }
}
