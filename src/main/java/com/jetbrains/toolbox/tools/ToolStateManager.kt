/*
 * Declares how tool state is read and changed. The catalog, installed channels, versions and
 * what's-new data are exposed as StateFlow or SharedFlow so that callers can observe updates,
 * while each change is a suspending call. Most actions come as a can-check returning
 * PreInstallCheckResult or UninstallResult, paired with the call that performs the action.
 * ToolRestartHelper uses this interface in a fixed order: it reads getInstalledTool(channelId),
 * calls stopToUpdate, and then waits on that same flow for the outcome.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.WhatsNew
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ToolStateManager {
    suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList>

    /**
     * Each entry pairs a ChannelId with its ToolDescription, the same shape that the versioned
     * getInstalledTool overload emits.
     */
    suspend fun getOrderedTools(id: ToolId? = null): StateFlow<List<Pair<ChannelId, ToolDescription>>>

    /**
     * The value is nullable. ToolRestartHelper stops waiting when this flow emits null and reports
     * FailedToApplyChanges.
     */
    suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?>

    suspend fun reorderTools(fromIndex: Int,toIndex: Int)

    suspend fun revealed(toolId: ToolId)

    suspend fun explored(toolId: ToolId)

    suspend fun canInstall(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber,
    ): PreInstallCheckResult

    /**
     * Install returns no result, so a caller that wants the pre-check runs canInstall first with
     * the same toolId, versionName and buildNumber.
     */
    suspend fun install(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber,
        isUnmanaged: Boolean,
    )

    suspend fun installLocalCounterpart(channelId: ChannelId)

    suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult
    suspend fun update(channelId: ChannelId)
    suspend fun updateAll()

    suspend fun canUninstall(channelId: ChannelId): UninstallResult
    suspend fun uninstall(channelId: ChannelId)

    suspend fun cancelInstallOrUpdate(channelId: ChannelId)

    /**
     * Only skipUpdate takes the build number to skip. canUpdateToSkipped and updateToSkipped work
     * from the channel alone.
     */
    suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)
    suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult
    suspend fun updateToSkipped(channelId: ChannelId)

    suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult
    suspend fun downgrade(channelId: ChannelId)

    suspend fun refresh(channelId: ChannelId)

    suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?>

    /**
     * This returns a SharedFlow rather than a StateFlow like the other readers here, so it has no
     * value property to read directly.
     */
    suspend fun getAvailableToolBuild(
        toolId: ToolId,
        versionName: String,
        build: BuildNumber,
    ): SharedFlow<AvailableToolBuild>

    /**
     * This overload is keyed by tool, version and build instead of by channel. It emits the
     * matching ChannelId with its description, or null.
     */
    suspend fun getInstalledTool(
        toolId: ToolId,
        versionName: String,
        build: BuildNumber,
    ): StateFlow<Pair<ChannelId, ToolDescription>?>

    suspend fun getAvailableVersions(toolId: ToolId): StateFlow<AvailableVersions?>

    suspend fun getAvailableTool(toolId: ToolId): StateFlow<AvailableToolDescription?>

    /**
     * ToolRestartHelper passes restart as true only when the tool is ConfigurationPending after a
     * failed stop.
     */
    suspend fun stopToUpdate(toolChannel: ChannelId, restart: Boolean)
}
