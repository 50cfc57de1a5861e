/*
 * Reads the event log as a lazy stream of decoded events and posts validated reports to a
 * statistics URL through a download session. Reading skips blank lines, and any line that fails to
 * decode is logged and skipped. Sending maps the post result to a SubmissionResult. Both functions
 * use the shared fileSystem, json and downloadManager, and sending updates myLastSendAt.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.serialization.serializable.lion3.LogEventSerializer
import com.jetbrains.fus.reporting.serialization.serializable.lion3.ValidatedFusReportSerializer
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.network.DownloadResult
import kotlin.text.Charsets
import kotlin.time.Clock
import kotlinx.serialization.json.jsonObject
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * The sequence builder runs only as the consumer iterates, so the file is opened when the first
 * element is requested, not when the function is called.
 */
private fun getRawEventsUnsafe(): Sequence<LogEvent> = sequence {
    fileSystem.source(getLogFile()).buffer().use { source ->
        while (!source.exhausted()) {
            source.readUtf8Line()
                ?.nullIfBlank
                ?.let {
                // Catching Throwable here lets one malformed line be logged while the following
                // lines are still yielded.
                try {
                    yield(json.decodeFromString(LogEventSerializer, it))
                } catch (t: Throwable) {
                    Logger.error(t, "Invalid event log entry encountered: $it ${t.message}")
                }
            }
        }
    }
}

private suspend fun sendMetrics(
    fusAssistant: FusAssistant,
    report: ValidatedFusReport
): SubmissionResult {
    // When actual sending is not permitted, the report is recorded as sent and Accepted is
    // returned without any network call.
    if (!fusAssistant.actualSendingPermitted) {
        reportSendingEventsUnsafe(report, true)
        myLastSendAt = Clock.System.now()
        return SubmissionResult.Accepted
    }

    val session = downloadManager.createSession()
    val reportPayload = json.encodeToJsonElement(ValidatedFusReportSerializer, report).jsonObject

    val result = session.post(fusAssistant.url, reportPayload)
    var success = true
    // NotConnected returns NetworkError before reportSendingEventsUnsafe, so that report is not
    // recorded. Failed logs the response body and yields Rejected. Every other result counts as
    // accepted.
    when (result.first) {
        is DownloadResult.NotConnected -> {
            Logger.error("Network error when sending statistics: ${(result.first as DownloadResult.NotConnected).error}")
            myLastSendAt = Clock.System.now()
            return SubmissionResult.NetworkError
        }
        is DownloadResult.Failed -> {
            Logger.error("Statistics server error when sending statistics: ${(result.first as DownloadResult.Failed).error} ${String(result.second, Charsets.UTF_8)}")
            success = false
        }
        else -> {
        }
    }

    reportSendingEventsUnsafe(report, success)
    myLastSendAt = Clock.System.now()
    return if (success) SubmissionResult.Accepted else SubmissionResult.Rejected
}
