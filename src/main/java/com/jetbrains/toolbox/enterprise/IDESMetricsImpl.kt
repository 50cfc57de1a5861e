/*
 * Times suspend blocks and reports their durations to the enterprise server as analytics events.
 * Reporting is on only when the configured server URL parses and belongs to a fixed domain.
 * Otherwise the block simply runs. Each measurement becomes a URL with encoded query parameters
 * and goes on a bounded channel. A coroutine launched at construction posts each queued URL, so
 * callers wait only for the queue, never for the network.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.extensions.belongsToDomain
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

class IDESMetricsImpl(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val downloadManager: BasicDownloadManager,
    coroutineScope: CoroutineScope,
) : IDESMetrics {
    /**
     * Holds up to 10 pending URLs. When it is full, the newest URL is dropped and logged, so send
     * never suspends.
     */
    val channel = Channel<String>(capacity = 10, onBufferOverflow = BufferOverflow.DROP_LATEST) { metric ->
        Logger.warn("Channel overflow when logging metric, dropping: $metric")
    }

    /**
     * This is evaluated on every call, so config changes apply to the next measurement. A missing
     * config, a missing URL or an unparseable URL all give false.
     */
    private val shouldReportStats: Boolean
        get() = enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl?.let {
            try {
                URI(it).belongsToDomain("metrics-server.example")
            } catch (e: Exception) {
                Logger.warn(e) { "Failed to parse tbeServerUrl" }
                false
            }
        } ?: false


    override suspend fun <T> measureDuration(id: String, block: suspend () -> T): T {
        if (!shouldReportStats) return block()

        val mark = TimeSource.Monotonic.markNow()
        // Exceptions from the block propagate unchanged, and nothing is logged for that run.
        val result = block()
        val duration = mark.elapsedNow()
        // Failures while building or queuing the metric are only logged, so the block's result is
        // still returned.
        try {
            logParams(
                mapOf(
                    "id" to id,
                    "duration" to duration.inWholeMilliseconds.toString(),
                )
            )
        } catch (e: Exception) {
            Logger.error(e) { "Failed to log metric from $id" }
        }
        return result
    }

    private suspend fun logParams(params: Map<String, String>) {
        // The URL is read again here. If it became null after the check, nothing is queued.
        enterpriseConfigManager.config.value?.machineConfig?.tbeServerUrl?.let { tbeServerUrl ->
            Logger.info("Logging IDES metric: $params")
            // Caller params override defaults with the same key, because the right-hand map wins
            // in plus. Example: id=sync and duration=42 give kind=TBXIDES&v=1&id=sync&duration=42.
            val encodedParams = (defaultParams + params).map { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }

            val url = "$tbeServerUrl/api/analytics/event-logs?${encodedParams.joinToString("&")}"
            channel.send(url)
        }
    }

    init {
        coroutineScope.launch {
            // Each queued URL is posted on its own; a failed post is logged and the next one still goes out.
            channel.receiveAsFlow().collect { url ->
                try {
                    // The event travels entirely in the query string, and the POST body is empty.
                    val request = Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()
                    downloadManager.execute(request).use { response ->
                        if (!response.isSuccessful) Logger.warn("IDES metric was not accepted: ${response.code}")
                    }
                } catch (e: CancellationException) {
                    // Rethrowing lets the collector stop when the scope is cancelled, instead of
                    // logging the cancellation as a send failure.
                    throw e
                } catch (e: Exception) {
                    Logger.warn(e) { "Failed to send IDES metric" }
                }
            }
        }.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException) {
                // Only causes other than cancellation are errors. Scope cancellation is reported
                // as a normal finish.
                Logger.error(cause, "Failed to log metrics")
            } else {
                Logger.info("Logging metrics finished")
            }
        }
    }

    companion object {
        private val defaultParams = mapOf(
            "kind" to "TBXIDES",
            "v" to "1",
        )
    }
}
