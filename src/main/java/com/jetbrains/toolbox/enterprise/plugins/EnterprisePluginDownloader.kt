/*
 * Fetches a zipped plugin from a URL with an authorizer and optional previous ETag, returning a
 * download result.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.network.Authorizer
import okhttp3.HttpUrl

interface EnterprisePluginDownloader {
    suspend fun downloadZippedPlugin(url: HttpUrl, authorizer: Authorizer, etag: String?): EnterprisePluginDownloadResult
}
