package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import kotlinx.serialization.Serializable

/** The choices the settings offer for the disk-usage notification threshold, in bytes. */
val DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES: List<Long> =
    listOf(1L, 5L, 10L, 20L, 50L).map { it * 1024 * 1024 * 1024 }

/** What the program keeps on disk beside the installed tools, as last measured. */
@Serializable
data class DiskUsage(
    val downloadCache: DiskUsageEntry? = null,
    val leftoverIDEDirectories: DiskUsageEntries = DiskUsageEntries(),
    val backups: DiskUsageEntries = DiskUsageEntries(),
    /** The install directories of the cached frontends of remote tools. */
    val frontendTools: DiskUsageEntries = DiskUsageEntries(),
)

/** A file or directory and its size in bytes. */
@Serializable
data class DiskUsageEntry(val path: String, val bytes: Long) {
    val size: FileSize get() = FileSize(bytes)
}

@Serializable
data class DiskUsageEntries(val entries: List<DiskUsageEntry> = emptyList()) {
    val totalFileSize: FileSize get() = FileSize(entries.sumOf { it.bytes })

    fun isNotEmpty(): Boolean = entries.isNotEmpty()
}
