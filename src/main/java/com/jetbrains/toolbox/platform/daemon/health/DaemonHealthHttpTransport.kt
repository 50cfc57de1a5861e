/*
 * Uploads a health report as a JSON POST to the daemon-health endpoint on the given host. It
 * returns the HTTP status, or null on timeout or failure. Each send creates a new client from the
 * provider and closes it afterwards, and the body comes from DaemonHealthCodec.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.network.http.userAgentString
import com.jetbrains.toolbox.platform.daemon.health.model.DaemonHealthReport
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.userAgent
import kotlin.io.use
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

internal class DaemonHealthHttpTransport(
    private val httpClientProvider: HttpClientProvider,
    host: String = daemonUpdateHost,
) {
    private val endpoint = "$host/userland/api/v1/daemon_health"

    private val userAgent = userAgentString("JetBrains App / 3.7.2.87231")

    suspend fun send(report: DaemonHealthReport): HttpStatusCode? {
        try {
            // The 30-second limit covers client creation, the request and the response together.
            return withTimeout(REQUEST_TIMEOUT) {
                httpClientProvider.createClient().use { httpClient ->
                    val response = httpClient.preparePost(endpoint) {
                        contentType(ContentType.Application.Json)
                        userAgent(userAgent)
                        setBody(DaemonHealthCodec.encode(report))
                    }.execute()
                    // Any status is passed back unchanged, error codes included.
                    response.status
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This rethrows if the caller's own coroutine was cancelled, so only this request's
            // timeout becomes null.
            currentCoroutineContext().ensureActive()
            Logger.warn { "Daemon health report upload timed out" }
            return null
        } catch (e: Exception) {
            // The broad catch also traps the caller's cancellation, so this check is needed here
            // too.
            currentCoroutineContext().ensureActive()
            Logger.warn { "Daemon health report upload failed due to a network error" }
            return null
        }
    }

    private companion object {
        val REQUEST_TIMEOUT = 30.seconds
    }
}
