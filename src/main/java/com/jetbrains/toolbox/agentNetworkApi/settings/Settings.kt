package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentInfoDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/** The agent's own settings and what it knows of its machine. */
@Rpc
interface SettingsService {
    fun settings(): Flow<SettingsDto>
    suspend fun getEnvironmentInfo(): EnvironmentInfoDto
    suspend fun setInstallLocation(location: String)
    suspend fun validateInstallLocation(location: String): DirectoryValidationErrorDto?
    suspend fun setUpdateAllAutomatically(value: Boolean)
    suspend fun setInstantRollback(value: Boolean)
    suspend fun setProxyPassword(password: String?)
    /** The rules of the agent's machine for its tools (install, update, paths); null while it has none. */
    fun environmentDescriptor(): Flow<com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto?>
}

/** The disk space the agent's tools, backups and downloads take. */
@Rpc
interface DiskUsageService {
    fun diskUsage(): Flow<com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto>
    suspend fun cleanBackups()
    suspend fun cleanDownloadCache()
    /** The tools whose files an uninstall left behind on the agent's machine. */
    fun leftoverTools(): Flow<List<com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto>>
    suspend fun cleanLeftovers(tools: List<com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto>)
}
