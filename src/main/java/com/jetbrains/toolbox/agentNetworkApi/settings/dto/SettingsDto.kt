/*
 * Serializable settings records exchanged with the agent: the install location and its default,
 * the automatic-update setting, disk-usage figures with cleanup flags, and the host's OS and CPU
 * architecture.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A boolean setting sent together with a flag marking it as locked.
 */
@Serializable
data class LockableBooleanDto(val value: Boolean, val isLocked: Boolean)

/**
 * instantRollback is nullable, so a sender can leave it unset while the other three fields are
 * always present.
 */
@Serializable
data class SettingsDto(
    val installLocation: String,
    val defaultInstallLocation: String,
    val updateToolsAutomatically: LockableBooleanDto,
    val instantRollback: Boolean?,
)

/**
 * The ways a chosen directory can be rejected: it is not a directory, does not exist, or cannot be
 * written to.
 */
@Serializable
enum class DirectoryValidationErrorDto { NotDirectory, NotExists, NotWritable }

/** A tool no longer installed on the host. */
@Serializable
data class LeftoverToolDto(val toolId: String, val name: String, val version: String)

/** A tool's files left behind by an uninstall, their total size and when they last changed. */
@Serializable
data class LeftoverToolWithInfoDto(
    val tool: LeftoverToolDto,
    val paths: List<String>,
    val totalSize: Long,
    @Serializable(with = InstantAsEpochSecondsSerializer::class) val lastModifiedAt: Instant,
)

/**
 * hasLeftovers is sent separately from leftoversSize; the two flags report cleanups in progress.
 */
@Serializable
data class DiskUsageDto(
    val backupsSize: Long,
    val downloadCacheSize: Long,
    val leftoversSize: Long,
    val hasLeftovers: Boolean,
    val cleaningDownloadCache: Boolean,
    val removingPreviousVersions: Boolean,
)

/**
 * The OS version may be null; the CPU architecture is always given.
 */
@Serializable
data class EnvironmentInfoDto(val osDto: OsDto, val systemInfoDto: SystemInfoDto) {
    @Serializable
    data class OsDto(val type: com.jetbrains.app.os.Os, val version: String?)
    @Serializable
    data class SystemInfoDto(val cpuArch: com.jetbrains.app.os.CpuArch)
}
