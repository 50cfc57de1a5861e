/*
 * Result of an enterprise plugin download: not modified, a Path with an optional ETag, or an error
 * message.
 */
package com.jetbrains.toolbox.enterprise.plugins

import okio.Path

sealed class EnterprisePluginDownloadResult {
    data object NotModified : EnterprisePluginDownloadResult()
    data class Success(val path: Path, val eTag: String?) : EnterprisePluginDownloadResult()
    data class Error(val message: String) : EnterprisePluginDownloadResult()
}
