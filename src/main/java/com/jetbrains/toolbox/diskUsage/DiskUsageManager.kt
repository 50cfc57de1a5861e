package com.jetbrains.toolbox.diskUsage

import kotlinx.coroutines.flow.StateFlow

/** Measures the download cache, the leftover directories of removed tools and the roll-back copies, and cleans them. */
interface DiskUsageManager {
    val state: StateFlow<DiskUsage>
    val status: StateFlow<Status>

    /** Measures again; without [force], not while another measuring or cleaning runs. */
    suspend fun update(force: Boolean)

    /** Deletes the downloaded files; without [force], not while a tool is being downloaded or installed. */
    suspend fun cleanUpDownloadCache(force: Boolean)

    /** Deletes the copies kept for roll back; without [force], not while a tool is being downloaded or installed. */
    suspend fun cleanUpBackups(force: Boolean)

    sealed interface Status {
        data object Idle : Status
        data object Updating : Status
        data class Cleaning(val target: Target) : Status {
            enum class Target { DOWNLOAD_CACHE, BACKUP_DIRECTORIES }
        }
    }
}
