/*
 * RPC contracts (kotlinx.rpc `@Rpc`) through which a client drives the agent's tools: the
 * catalogue, the installed channels, processes, per-channel settings, launching, build queries,
 * tool paths and feed refresh. Methods returning `Flow` are subscriptions that keep emitting the
 * current value. Suspend methods are one-shot requests or commands. Installed tools are addressed
 * by `RemoteChannelId` and catalogue entries by `ToolId` plus version name and `BuildNumber`. Most
 * changes come as a check and an action: `canInstall`/`install`, `canUpdate`/`update`,
 * `canDowngrade`/`downgrade` and `canUpdateToSkipped`/`updateToSkipped` report a
 * `PreInstallCheckResultDto`, and `canUninstall` reports an `UninstallResultDto`.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AirStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolAutoUpdateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc
import kotlinx.serialization.Serializable

/** Installs, updates and removes the agent's tools, and reports them. */
@Rpc
interface ToolManipulationService {
    /**
     * Streams the whole catalogue; its texts and icons arrive as data ids, listed by
     * `AvailableToolsListDto.allDataIds`.
     */
    fun availableToolsList(): Flow<AvailableToolsListDto>
    /** The updates the agent made on its own (automatic updates), each naming the build it updated to. */
    fun autoUpdates(): Flow<ToolAutoUpdateDto>
    /**
     * Each pair gives a tool's freshness and the instant until which that freshness holds.
     */
    fun toolFreshness(): Flow<List<Pair<ToolId, FreshnessPeriodDto>>>

    /**
     * The element type is nullable, so the flow can emit null for a channel that has no tool
     * description.
     */
    fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?>
    /**
     * Looks a build up by tool id, version name and build number, and returns the channel that
     * holds it along with its description, or null.
     */
    fun findInstalledTool(toolId: ToolId, versionName: String, buildNumber: BuildNumber): Flow<Pair<RemoteChannelId, ToolDescriptionDto>?>
    /**
     * The id is optional and defaults to null; each element pairs a channel with its description.
     */
    fun getOrderedInstalledTools(toolId: ToolId? = null): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>
    /**
     * Emits null when the channel has nothing to show as what's new.
     */
    fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?>
    /**
     * Describes one catalogue build, including its license agreement and what's-new texts by id.
     */
    fun getAvailableToolBuild(toolId: ToolId, versionName: String, buildNumber: BuildNumber): Flow<AvailableToolBuildDto?>
    fun getAvailableVersions(toolId: ToolId): Flow<AvailableVersions>
    /**
     * The element type is nullable, so the flow can emit null for a tool id that has no
     * description.
     */
    fun getAvailableTool(toolId: ToolId): Flow<AvailableToolDescriptionDto?>
    /** The tool id and build of the channel's tool. */
    suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ToolId, BuildNumber>?
    suspend fun getInstallationPath(channelId: RemoteChannelId): String?

    suspend fun install(toolId: ToolId, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean)
    /**
     * A `WillSucceedDto` result carries no reason; `MayFailDto` and `WillFailDto` carry a
     * localizable reason to show.
     */
    suspend fun canInstall(toolId: ToolId, versionName: String, buildNumber: BuildNumber): PreInstallCheckResultDto
    /**
     * Together with `explored`, this matches the `Revealed` and `Explored` steps of
     * `FreshnessDto`.
     */
    suspend fun revealed(toolId: ToolId)
    /**
     * Reports that the user explored this tool, the next freshness step after `Revealed`.
     */
    suspend fun explored(toolId: ToolId)
    /**
     * Checks the downgrade offered by `ChangeOptionsDescriptionDto.downgrade` before `downgrade`
     * is called.
     */
    suspend fun canDowngrade(channelId: RemoteChannelId): PreInstallCheckResultDto
    /**
     * Acts on the channel's offered downgrade; `canDowngrade` checks it first.
     */
    suspend fun downgrade(channelId: RemoteChannelId)
    /**
     * Checks the update offered by `ChangeOptionsDescriptionDto.update` before `update` is called.
     */
    suspend fun canUpdate(channelId: RemoteChannelId): PreInstallCheckResultDto
    /**
     * Acts on the channel's offered update; `canUpdate` checks it first.
     */
    suspend fun update(channelId: RemoteChannelId)
    /**
     * Takes no channel and acts on the agent's installed tools as a whole.
     */
    suspend fun updateAll()
    /**
     * Returns a detailed outcome rather than a pass/fail check, for example `Running` with the
     * processes still using the tool, or `Blocked` naming what blocks it.
     */
    suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto
    /**
     * Its outcome is checked beforehand through `canUninstall`.
     */
    suspend fun uninstall(channelId: RemoteChannelId)
    /**
     * The states that allow this have `StateDto.isCancelable` set.
     */
    suspend fun cancel(channelId: RemoteChannelId)
    /**
     * The skipped build later shows up as `ChangeOptionsDescriptionDto.skippedUpdate`, which
     * `canUpdateToSkipped` and `updateToSkipped` act on.
     */
    suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: BuildNumber)
    /**
     * Checks the update skipped through `skipUpdate` before `updateToSkipped` installs it.
     */
    suspend fun canUpdateToSkipped(channelId: RemoteChannelId): PreInstallCheckResultDto
    /**
     * Installs the build that `skipUpdate` skipped; `canUpdateToSkipped` checks it first.
     */
    suspend fun updateToSkipped(channelId: RemoteChannelId)
    /**
     * The force flag is passed on to the agent together with the channel.
     */
    suspend fun stopToUpdate(channelId: RemoteChannelId, force: Boolean)
}

/** The processes of the agent's tools. */
@Rpc
interface ToolProcessService {
    /**
     * The set changes as processes come and go; `getState` then follows each id on its own.
     */
    fun processes(): Flow<Set<ToolProcessIdDto>>
    /**
     * Emits `NoProcessDto`, a live state, `ExitingDto` or `TerminatedDto` for the given process
     * id.
     */
    fun getState(id: ToolProcessIdDto): Flow<ToolProcessStateDto>
    /**
     * Lists the processes that belong to one installed channel.
     */
    fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<List<ToolProcessIdDto>>
    /**
     * The Boolean is the agent's answer to whether the shutdown took place.
     */
    suspend fun shutdown(id: ToolProcessIdDto, forced: Boolean): Boolean
    /**
     * Takes raw OS pids, for example those in `UninstallResultDto.Running`, with a timeout in
     * milliseconds.
     */
    suspend fun destroy(pids: List<Long>, forced: Boolean, timeoutMillis: Long): Boolean
}

/**
 * Per-channel tool settings: full or compact maps keyed by channel, a single channel's settings,
 * and setters for each editable field.
 */
@Rpc
interface ToolSettingsService {
    /**
     * Emits one full settings record per channel, keyed by `RemoteChannelId`.
     */
    fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>>
    /**
     * The compact form carries only the custom name.
     */
    fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>>
    /**
     * Emits null for a channel that has no settings record.
     */
    fun getSettings(channelId: RemoteChannelId): Flow<ToolSettingsDto?>
    /**
     * Sets the value shown in `ToolSettingsDto.installUpdateAutomatically`.
     */
    suspend fun setAutoUpdate(channelId: RemoteChannelId, value: Boolean)
    /**
     * Passing null leaves the tool without a custom name.
     */
    suspend fun setCustomName(channelId: RemoteChannelId, value: String?)
    /**
     * The variant refers to the entries of `ToolSettingsDto.updateToOptions`, whose choice is
     * reported back as `selectedUpdateToOption`.
     */
    suspend fun selectUpdateToOption(channelId: RemoteChannelId, variant: Int)
    /**
     * Sets the toggle reported as `ToolSettingsDto.keepUsingVersionToggle`.
     */
    suspend fun setKeepUsingVersion(channelId: RemoteChannelId, value: Boolean)
}

/** Which tool to start, with which project. */
@Serializable
data class ToolAndProjectInfo(val channelId: RemoteChannelId, val projectPath: String?, val arguments: List<String> = emptyList())

/**
 * A launch ends in one of three shapes: a pid, a full host status for `LegacySuccess`, or a
 * localizable failure reason.
 */
@Serializable
sealed interface BackendLaunchResultDto {
    /**
     * Carries only the started process's pid.
     */
    @Serializable data class Success(val pid: Long) : BackendLaunchResultDto
    /** From agents that report the started IDE's status instead of its pid. */
    @Serializable data class LegacySuccess(val status: UnattendedHostStatusDto) : BackendLaunchResultDto
    /**
     * Carries a localizable reason to show the user.
     */
    @Serializable data class Failure(val reason: LocalizableStringDto) : BackendLaunchResultDto
}

/**
 * Either the started instance's status or a localizable failure reason.
 */
@Serializable
sealed interface AirLaunchResult {
    /**
     * Carries the started instance's status.
     */
    @Serializable data class Success(val status: AirStatusDto) : AirLaunchResult
    /**
     * Carries a localizable reason to show the user.
     */
    @Serializable data class Failure(val reason: LocalizableStringDto) : AirLaunchResult
}

/**
 * Starts an installed channel's tool with an optional project path and extra arguments, as
 * described by `ToolAndProjectInfo`.
 */
@Rpc
interface ToolLauncherService {
    /** Starts the IDE as a remote-development backend. */
    suspend fun launchTool(info: ToolAndProjectInfo): BackendLaunchResultDto
    /**
     * Starts the channel's tool through the Air launch path and returns an `AirStatusDto` on
     * success.
     */
    suspend fun launchAir(info: ToolAndProjectInfo): AirLaunchResult
}

/**
 * Queries builds with a list of search rules, either in the agent's feed or among the builds
 * installed on the agent's machine.
 */
@Rpc
interface IntellijToolBuildQueryService {
    /** The builds of the agent's feed that match all [rules]. */
    suspend fun findBuilds(rules: List<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto>
    /** The builds installed on the agent's machine that match all [rules]. */
    suspend fun findInstalledBuilds(rules: List<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto>
}

/** Where the agent's tools are, for a plugin. */
@Rpc
interface PluginApiToolPathProviderService {
    /**
     * Returns the paths as a map of strings to strings.
     */
    suspend fun getToolPaths(): Map<String, String>
}

/**
 * A single request that asks the agent for a refresh; it returns nothing to the caller.
 */
@Rpc
interface ToolboxRefreshService {
    /** Asks the agent to refresh its feed and tools soon. */
    suspend fun scheduleRefresh()
}
