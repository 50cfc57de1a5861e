/*
 * Sends one GET to the daemon update endpoint with the product's user agent and decodes the JSON
 * body into UpdateCheckResponse. Each call creates its own client and closes it when done. Every
 * failure becomes an HttpException, but cancellation passes through unchanged.
 */
package com.jetbrains.app.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.network.HttpException
import com.jetbrains.app.network.http.userAgentString
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import io.ktor.http.userAgent
import kotlinx.serialization.json.Json

/**
 * Keys the server sends that UpdateCheckResponse lacks are skipped instead of failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Asks the update server whether a newer daemon is out; [configure] adds the query parameters. Any failure to
 * get a readable answer is an [HttpException].
 */
suspend fun updateCheck(createClient: () -> HttpClient, product: String, configure: URLBuilder.() -> Unit): UpdateCheckResponse {
    val url = URLBuilder("$daemonUpdateHost/userland/api/v1/update_check").apply(configure).build()
    try {
        createClient().use { client ->
            val response = client.get(url) { userAgent(userAgentString(product)) }
            if (!response.status.isSuccess()) throw HttpException("Update check failed with HTTP ${response.status.value}")
            return json.decodeFromString(UpdateCheckResponse.serializer(), response.bodyAsText())
        }
    } catch (e: HttpException) {
        // Rethrown before the general catch so an HttpException is not wrapped twice and
        // cancellation is not turned into an HttpException.
        throw e
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        throw HttpException("Update check failed: ${e.message}", e)
    }
}
