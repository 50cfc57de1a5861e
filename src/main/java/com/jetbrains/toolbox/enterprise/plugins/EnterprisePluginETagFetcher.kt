/*
 * Sends an HTTP HEAD request, carrying the build's user agent, through the client of a newly
 * created download session. It passes 3 to awaitWithRetries and returns the response's ETag
 * header, which is null if the header is absent. Any exception becomes a null result instead of
 * propagating, but only after the coroutine is confirmed still active.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.notifications.awaitWithRetries
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.Request
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterprisePluginETagFetcher(
    private val downloadManager: DownloadManager,
) {

    suspend fun getEtag(url: HttpUrl): String? {
        Logger.debug { "Getting ETag for plugin from $url" }
        val request = Request.Builder().url(url)
            .header("User-Agent", Build.userAgent)
            .head()
            .build()
        try {
            val downloadSession = downloadManager.createSession()
            val call = downloadSession.httpClient.newCall(request)
            val response = call.awaitWithRetries(3)
            // use closes the response even though the header value is returned from inside the
            // block.
            response.use {
                return it.header("ETag")
            }
        } catch (_: Exception) {
            // ensureActive throws CancellationException if the coroutine was cancelled, so
            // cancellation propagates instead of turning into a null ETag.
            currentCoroutineContext().ensureActive()

            // a failed request yields no ETag instead of an error
            return null
        }
    }

}
