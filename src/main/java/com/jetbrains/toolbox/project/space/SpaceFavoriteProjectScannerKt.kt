/*
 * Sends an authenticated GET through the session taken from the current coroutine context and
 * decodes the JSON body with the given serializer. Any exception is logged and becomes null,
 * except cancellation.
 */
@file:JvmName("SpaceFavoriteProjectScannerKt")

package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

// Returns null when the request or the decoding fails
internal suspend fun <T> getSpaceData(
    url: String,
    serializer: KSerializer<T>,
    authorization: String,
): T? {
    try {
        val session = coroutineContext.getSession()
        val (status, body) = session.getAsync(url, -1L, null, authorization)
        // Failed and NotConnected statuses are handed to errorResult with the URL and error,
        // before any decoding is attempted.
        if (status is DownloadResult.Failed) {
            errorResult("Failed to fetch data by url:$url, ${status.error}")
        }

        if (status is DownloadResult.NotConnected) {
            errorResult("Could not connect to $url, ${status.error}")
        }
        return jsonx.decodeFromString(serializer, body.decodeToString())
    } catch (e: Exception) {
        // This rethrows cancellation so that a cancelled caller is not handed a null as if the
        // request had failed.
        coroutineContext.ensureActive()
        Logger.warn("Failed to get data: $e")
        return null
    }
}
