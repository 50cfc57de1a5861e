/*
 * Adapts a remote agent's tool settings services to the local ToolSettingsManager interface. Reads
 * take a flow from the agent, turn it into a StateFlow in the publish scope, and map its DTOs into
 * local settings types. Writes forward one call each, with channel ids converted to their remote
 * form. Operations the remote side lacks throw. A log lookup checks the agent's logs, then falls
 * back to the local counterpart tool resolved through the tool manipulation service and the
 * counterpart manager.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.InstallLocation
import com.jetbrains.toolbox.tools.IntelliJOptions
import com.jetbrains.toolbox.tools.LockableValue
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.UpdateOption
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.IDEDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * The constructor is private, so instances come only from the companion's safe factory.
 */
class RemoteToolSettingsManager private constructor(
    private val environmentId: DevEnvironmentId,
    private val toolSettingsService: ToolSettingsService,
    private val toolManipulationService: ToolManipulationService,
    private val logsCollectorService: LogsCollectorService,
    private val counterpartManager: ToolCounterpartManager,
    private val toolLogCollector: ToolLogCollector,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val publishCoroutineScope: CoroutineScope
) : ToolSettingsManager {

    /**
     * Each call starts a fresh stateIn in publishCoroutineScope, so the upstream collection lasts
     * as long as that scope. The derived map is re-keyed with local channel ids. If two remote ids
     * convert to the same local id, toMap keeps the later entry.
     */
    suspend fun getAllSettings(): StateFlow<Map<ChannelId, ToolSettings>> =
        toolSettingsService.getAllSettings()
            .statedInManagerScope()
            .mapState { map ->
                map.map { (channelId, toolSettingsDto) ->
                    channelId.toLocal() to toolSettingsDto.toToolSettings()
                }.toMap()
            }

    /**
     * Same path as getAllSettings, but a compact entry carries only the custom name, and split
     * mode is always null.
     */
    override suspend fun getCompactSettings(): StateFlow<Map<ChannelId, CompactToolSettings>> =
        toolSettingsService.getCompactSettings()
            .statedInManagerScope()
            .mapState { map ->
                map.map { (channelId, compactToolSettingsDto) ->
                    channelId.toLocal() to compactToolSettingsDto.toCompactSettings()
                }.toMap()
            }

    /**
     * A null from the agent stays null, so callers see "no settings" for an unknown channel rather
     * than an error.
     */
    override suspend fun getSettings(channelId: ChannelId): StateFlow<ToolSettings?> =
        toolSettingsService.getSettings(channelId.toRemote())
            .statedInManagerScope()
            .mapState { it?.toToolSettings() }

    /**
     * The suspending stateIn overload waits for the first upstream value before returning, then
     * keeps sharing in the given scope. Every getter therefore blocks until the agent has emitted
     * once.
     */
    private suspend fun <T> Flow<T>.statedInManagerScope() =
        stateIn(publishCoroutineScope)

    // Logs exist if the remote side has them or the matching local client tool can collect its own.
    override suspend fun logsExist(channelId: ChannelId): Boolean {
        // The counterpart lookup runs before the remote check. The agent is asked for tool info
        // even when remote logs exist, and the lookup yields null if the tool is unknown or has no
        // local counterpart.
        val clientChannel = clientChannel(channelId)
        // The || short-circuits, so canCollect is consulted only when the agent reports no log for
        // this channel.
        return logsCollectorService.logExists(channelId.toRemote()) || (clientChannel != null && toolLogCollector.canCollect(clientChannel))
    }

    override suspend fun getLogs(channelId: ChannelId): Path? {
        // A missing log yields null instead of an empty archive.
        if (!logsExist(channelId)) return null

        // The collector takes the raw channel value rather than a converted remote id.
        return remoteLogCollector.collectAllLogs(environmentId, channelId.value, false)
    }

    override suspend fun resetSettings(channelId: ChannelId) {
        // Throws IllegalStateException through error, so callers must not offer this action for
        // remote tools.
        methodIsNotSupported()
    }

    override suspend fun setAutoUpdate(channelId: ChannelId, value: Boolean) {
        toolSettingsService.setAutoUpdate(channelId.toRemote(), value)
    }

    /**
     * The agent runs calls that overlap side by side, so a name typed key by key could end with an older key's value;
     * each change goes to the agent once the one before it has been applied.
     */
    private val customNameChanges = Mutex()

    override suspend fun setCustomName(channelId: ChannelId, value: String?) {
        // The mutex belongs to this manager, so it orders custom name calls across all channels,
        // but only those made through this instance.
        customNameChanges.withLock { toolSettingsService.setCustomName(channelId.toRemote(), value) }
    }

    override suspend fun setUpdateToOption(channelId: ChannelId, variant: Int) {
        // The variant is forwarded unchanged. In toToolSettings each option's variant comes from
        // the DTO's order, so passing a listed option's variant selects it on the agent.
        toolSettingsService.selectUpdateToOption(channelId.toRemote(), variant)
    }

    override suspend fun setRunAsAdministrator(channelId: ChannelId, value: Boolean) {
        methodIsNotSupported()
    }

    override suspend fun setRunInSplitMode(channelId: ChannelId, value: Boolean) {
        methodIsNotSupported()
    }

    override suspend fun setKeepUsingVersionToggle(channelId: ChannelId, value: Boolean) {
        toolSettingsService.setKeepUsingVersion(channelId.toRemote(), value)
    }

    override suspend fun setShellLauncherName(channelId: ChannelId, value: String) {
        methodIsNotSupported()
    }

    override suspend fun setIntelliJSettings(
        channelId: ChannelId,
        useDefaultVmOptions: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories
    ) {
        methodIsNotSupported()
    }

    override suspend fun editVmOptions(channelId: ChannelId) {
        methodIsNotSupported()
    }

    private suspend fun clientChannel(channelId: ChannelId): ChannelId? {
        // Returns null and logs when the agent no longer knows the channel, which makes logsExist
        // fall back to the remote answer alone.
        val toolInfo = toolManipulationService.getToolInfo(channelId.toRemote())
        if (toolInfo == null) {
            Logger.error("Couldn't find the tool with channelId: $channelId on the remote side")
            return null
        }
        // The pair from the agent becomes a Build counterpart, and the counterpart manager
        // searches the local tools for a compatible one. Null means no local match.
        return counterpartManager.findTool(
            ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(toolInfo.first, toolInfo.second))
        )
    }

    /**
     * The Nothing return type lets every unsupported override be a one-line body that always
     * throws.
     */
    private fun methodIsNotSupported(): Nothing {
        error("method is not supported")
    }

    /**
     * For three options from the agent, only the one at index 2 gets alwaysUpToDate = true, and an
     * empty list yields no options at all. The selected option is wrapped as an ApplicationQuality
     * by its order number. Split mode and the shell script are always null for remote tools.
     */
    private fun ToolSettingsDto.toToolSettings(): ToolSettings = ToolSettings(
        title = title,
        installUpdateAutomatically = LockableValue(
            value = installUpdateAutomatically.value,
            isLocked = installUpdateAutomatically.isLocked
        ),
        customName = customName,
        // As the local settings have them: the last option is always up to date, and a quality that
        // avoids better ones is acceptable as an update fallback.
        updateToOptions = updateToOptions.mapIndexed { index, dto ->
            UpdateOption(
                variant = dto.order,
                displayName = dto.text,
                releaseNotes = dto.description.orEmpty(),
                alwaysUpToDate = index == updateToOptions.lastIndex,
                acceptableAsUpdateFallback = dto.avoidBetterQualities
            )
        },
        selectedUpdateToOption = ApplicationQuality(order = selectedUpdateToOption),
        keepUsingVersionToggle = keepUsingVersionToggle,
        keepUsingVersionName = keepUsingVersionName,
        installLocation = InstallLocation(
            fullPath = installLocation.fullPath.toPath(),
            displayPath = installLocation.displayPath
        ),
        splitModeState = null,
        intelliJOptions = intelliJOptions?.let {
            // xmx values are stringified. A missing default xmx becomes an empty string, while a
            // missing xmx stays null. The directory warning is always null here.
            IntelliJOptions(
                configDirectory = it.defaultSettingsLocation.toPath(),
                ideDirectories = it.ideDirectories,
                defaultVmOptionsLocation = it.useDefaultVmOptions,
                xmx = it.xmx?.toString(),
                defaultXmx = it.defaultXmx?.toString().orEmpty(),
                directoryWarning = null
            )
        },
        shellScript = null
    )

    /**
     * All other compact fields come only from the agent's custom name; there is no split mode data
     * remotely.
     */
    private fun CompactToolSettingsDto.toCompactSettings(): CompactToolSettings = CompactToolSettings(
        customName = customName,
        splitModeState = null,
    )

    companion object {
        // Forwards every argument to the private constructor. The archive collector parameter is
        // stored as remoteLogCollector, and the scope is stored as publishCoroutineScope, which
        // every getter's stateIn uses.
        fun safe(
            environmentId: DevEnvironmentId,
            toolSettingsService: ToolSettingsService,
            toolManipulationService: ToolManipulationService,
            logsCollectorService: LogsCollectorService,
            counterpartManager: ToolCounterpartManager,
            toolLogCollector: ToolLogCollector,
            remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
            notNullPublishCoroutineScope: CoroutineScope
        ) = RemoteToolSettingsManager(
            environmentId = environmentId,
            toolSettingsService = toolSettingsService,
            toolManipulationService = toolManipulationService,
            logsCollectorService = logsCollectorService,
            counterpartManager = counterpartManager,
            toolLogCollector = toolLogCollector,
            remoteLogCollector = remoteDevLogArchiveCollector,
            publishCoroutineScope = notNullPublishCoroutineScope
        )
    }
}
