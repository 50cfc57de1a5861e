package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.rpc.withService
import org.koin.core.component.get

/** The version of a tool to install on the host and its latest build. */
internal class RemoteInstallBuild(val versionName: String, val latestBuild: AvailableVersions.Build)

/** The version the host offers that matches [versionName] (else [qualityName]); null while it has no build. */
internal suspend fun installRemoteToolBuild(toolService: ToolManipulationService, ideId: IdeId, versionName: String?, qualityName: String?): RemoteInstallBuild? =
    findInstallVersion(toolService, ideId.value, versionName, qualityName)?.let { version ->
        version.latestBuild?.let { RemoteInstallBuild(version.versionName, it) }
    }

/** Whether the host's installed tools include [buildNumber]. */
internal fun List<Pair<RemoteChannelId, ToolDescriptionDto>>.installedMatches(buildNumber: BuildNumber): Boolean =
    any { it.second.buildNumber == buildNumber }

/** The settings the host reports for the installed [backend], read in [scope]. */
internal suspend fun installRemoteToolBackendSettings(
    rawInterfaces: RawInterfaces,
    scope: CoroutineScope,
    backend: Pair<RemoteChannelId, ToolDescriptionDto>,
): ToolSettingsDto = scope.async {
    rawInterfaces.rawRpcClient.withService<ToolSettingsService>().getSettings(backend.first).filterNotNull().first()
}.await()

/** Collects the logs of the environment of [connection] and of its IDE [backendChannelId]; answers the archive's path. */
internal suspend fun collectLogsBlock(backendChannelId: String, connection: Connection, executor: RemoteDevCommandExecutor): TbeAccessCommandResult {
    val environment = executor.findEnvironment(connection)
    val archive = executor.get<RemoteDevLogArchiveCollector>().collectAllLogs(environment.id, backendChannelId, false)
        ?: return TbeAccessCommandResult.Failed("No logs collected for ${environment.id}")
    return TbeAccessCommandResult.ListOfStrings(listOf(archive.toString()))
}
