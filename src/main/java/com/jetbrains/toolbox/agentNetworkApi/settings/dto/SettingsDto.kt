package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

@Serializable
data class LockableBooleanDto(val value: Boolean, val isLocked: Boolean)

@Serializable
data class SettingsDto(
    val installLocation: String,
    val defaultInstallLocation: String,
    val updateToolsAutomatically: LockableBooleanDto,
    val instantRollback: Boolean?,
)

@Serializable
enum class DirectoryValidationErrorDto { NotDirectory, NotExists, NotWritable }

/** A tool's files left behind by an uninstall. */
@Serializable
data class LeftoverToolWithInfoDto(val path: String, val size: Long)

@Serializable
data class DiskUsageDto(
    val backupsSize: Long,
    val downloadCacheSize: Long,
    val leftoversSize: Long,
    val hasLeftovers: Boolean,
    val cleaningDownloadCache: Boolean,
    val removingPreviousVersions: Boolean,
)

@Serializable
data class EnvironmentInfoDto(val osDto: OsDto, val systemInfoDto: SystemInfoDto) {
    @Serializable
    data class OsDto(val type: com.jetbrains.app.os.Os, val version: String?)
    @Serializable
    data class SystemInfoDto(val cpuArch: String)
}
