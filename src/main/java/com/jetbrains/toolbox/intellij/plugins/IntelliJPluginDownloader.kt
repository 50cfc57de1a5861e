package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.network.Authorizer
import okhttp3.HttpUrl

/**
 * A plugin downloader that downloads a zipped plugin from the given URL.
 */
interface IntelliJPluginDownloader {

    /**
     * ideBuildNumber is nullable, so a download may name no IDE build.
     */
    suspend fun downloadZippedPlugin(url: HttpUrl, authorizationMode: Authorizer, ideBuildNumber: String?): PluginDownloadResult
}
