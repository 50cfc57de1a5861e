package com.jetbrains.toolbox.intellij.plugins

import okio.Path

/**
 * Outcome of a plugin download: the unpacked plugin, an unchanged one (same ETag), a failed checksum check or an error.
 */
sealed class PluginDownloadResult {
    data class Success(
        val path: Path?,
        val eTag: String?,
        val toolPluginCleaner: ToolPluginOrphanedBinariesCleaner? = null,
    ) : PluginDownloadResult()

    data class Error(val message: String) : PluginDownloadResult()

    data object NotModified : PluginDownloadResult()

    data object VerificationError : PluginDownloadResult()
}
