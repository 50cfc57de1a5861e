package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import okhttp3.HttpUrl

/**
 * What a [ToolPluginDownloader] fetches: the plugin, its archive URL, the source it comes from and the ETag the
 * server announced. [isRedirect] marks a URL the server redirected to.
 */
data class PluginDownloadData(
    val pluginId: PluginId,
    val url: HttpUrl,
    val source: String?,
    val eTag: String? = null,
    val isRedirect: Boolean = false,
)
