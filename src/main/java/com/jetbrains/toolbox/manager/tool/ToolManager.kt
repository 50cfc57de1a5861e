/*
 * Declares the contract for managing tool channels, each keyed by a ChannelId. State is exposed
 * three ways: one StateFlow per channel, one map of all channels, and a shared stream of
 * transition events. Most operations, such as update, downgrade, uninstall and reconfigure, take a
 * channel id. Only a few members have bodies here. The ToolBuild install overload unpacks the
 * build and forwards it to the overload that takes a version string. tryFindChannelId turns an IDE
 * connection's reported installation directory into a path, strips a trailing Contents segment
 * with the companion helper, and then looks the channel up by that path.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import okio.Path.Companion.toPath

interface ToolManager {
    val state: Map<ChannelId, StateFlow<State>>
    val channelState: Map<ChannelId, StateFlow<ChannelState>>
    val model: StateFlow<Map<ChannelId, ChannelState>>
    val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>

    /**
     * Returns the ChannelId of the channel being installed. Callers that pass only a tool id and a
     * build number get InstalledByUser as the source, null for both the installation directory and
     * the preconceived channel id, and a managed install.
     */
    fun install(
        id: ToolId,
        number: BuildNumber,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false
    ): ChannelId
    fun install(
        id: ToolId,
        version: String,
        number: BuildNumber,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false
    ): ChannelId
    /**
     * Unpacks the build into its tool id, version name and build id and calls the version-taking
     * overload, so both entry points reach one implementation. The remaining arguments pass
     * through unchanged.
     */
    fun install(
        build: ToolBuild,
        source: InstallSource = InstallSource.InstalledByUser,
        installationDirectory: Path? = null,
        preconceivedChannelId: ChannelId? = null,
        isUnmanaged: Boolean = false
    ): ChannelId = install(
        build.tool.toolId,
        build.version.name,
        build.build.id,
        source,
        installationDirectory,
        preconceivedChannelId,
        isUnmanaged)

    /**
     * Unlike install, this takes no source, directory or preconceived channel id, so callers
     * control only the build and whether it is unmanaged.
     */
    fun sideInstall(build: ToolBuild, isUnmanaged: Boolean): ChannelId

    fun update(channelId: ChannelId)
    fun updateToSkipped(channelId: ChannelId)

    fun downgrade(channelId: ChannelId)

    fun uninstall(channelId: ChannelId)
    suspend fun canUninstall(channelId: ChannelId): UninstallResult

    fun changeInstallationDirectory(path: Path)
    fun changeChannelSettings(channelId: ChannelId, transform: (Channel) -> Channel)
    fun changeToolInstance(channelId: ChannelId, transform: (ToolInstance) -> ToolInstance)

    fun reconfigureAll(reconfigurator: ToolReconfigurator)
    fun reconfigure(channelId: ChannelId, reconfigurator: ToolReconfigurator)
    fun reconfigureClosed(
        channelId: ChannelId,
        terminator: ToolTerminator,
        reconfigurator: ToolReconfigurator,
        buildNumber: BuildNumber,
    )

    fun updateAll()

    fun cancel(channelId: ChannelId)

    fun refresh(channelId: ChannelId)

    fun resetSettings(channelId: ChannelId)

    fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)

    fun updateTo(channelId: ChannelId, build: ToolBuild)

    fun abandon(channelId: ChannelId)

    fun tryFindChannelIdByInstallationPath(path: Path): ChannelId?

    fun tryFindChannelId(ideConnection: IdeConnection): ChannelId? {
        // The result is null when the connection has no IntelliJ tool information or reports no
        // installation directory. The let below then returns null without calling the path lookup.
        val directory = sanitizeInstallationDirectoryPath(
            ideConnection.intelliJToolInformation?.installationDirectory?.toPath())

        return directory?.let {
            tryFindChannelIdByInstallationPath(
                it)
        }
    }

    fun stopToUpdate(channelId: ChannelId, force: Boolean)

    /**
     * Kept in the companion so it can be called without a manager instance; tryFindChannelId uses
     * it on the directory an IDE reports.
     */
    companion object {
        // A path whose last segment is "Contents" is replaced by its parent directory.
        fun sanitizeInstallationDirectoryPath(path: Path?): Path? {
            // The name check is an exact, case-sensitive match on the last segment. For example,
            // /Applications/App.app/Contents becomes /Applications/App.app, while
            // /Applications/App.app/contents is returned unchanged. A null path fails the check
            // and comes back as null.
            return if (path?.name == "Contents") {
                path.parent
            } else {
                path
            }
        }
    }
}
