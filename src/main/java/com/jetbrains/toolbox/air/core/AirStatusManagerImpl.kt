/*
 * Tracks and controls running Air workspaces through a local dock HTTP API whose address, CSRF
 * token and lock sit as files in the Air caches directory. An init coroutine watches the tool
 * model for channels holding an installed Air tool and, while any exist, polls status() every two
 * seconds. status() reads the dock address, fetches the ship list, maps each ship's workspace to a
 * channel through the workspace-to-channel file, then asks each workspace host for its URL and
 * usage, and the result is published in the status flow. shutdown and openUri read the same files
 * and POST to the dock with the CSRF token header. All requests share one lazily built OkHttp
 * client over plain http.
 */
package com.jetbrains.toolbox.air.core

import com.jetbrains.toolbox.air.AirStatus
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.air.core.dto.ShipDto
import com.jetbrains.toolbox.air.core.dto.UsageInfoDto
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.dispatcher as networkDispatcher
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.net.ConnectException
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class AirStatusManagerImpl(
    private val fileSystem: FileSystem,
    private val toolManager: ToolManager,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    scope: CoroutineScope,
) : AirStatusManager {

    /**
     * Replaced as a whole on each poll, so a channel missing from the latest poll disappears from
     * status.
     */
    private val ideStatuses: MutableStateFlow<Map<ChannelId, AirStatus>> = MutableStateFlow(emptyMap())
    override val status = ideStatuses.asStateFlow()

    /**
     * Read timeout only; connecting is capped at one second and the overall call timeout is off.
     */
    private val TIMEOUT = 5.seconds

    private val SHIPS_PATH = "/ships"
    private val URL_PATH = "/url"
    private val USAGE_PATH = "/usage"
    private val SHUTDOWN_PATH = "/shutdown"
    private val HANDLE_URL = "/handleFleetUrl"

    private val cachesDir : Path = airCachesDir()
    private val dockAddressFile : Path = cachesDir.resolve("dock.address")
    private val dockCsrfTokenFile : Path = cachesDir.resolve("dock.csrftoken")
    private val dockLockFile : Path = cachesDir.resolve("dock.lock")
    /**
     * One mapping per line, read fresh on every call.
     */
    private val workspaceToChannel : Path = cachesDir.resolve("workspace-to-channel.txt")

    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    init {
        scope.launch {
            // Reduces each model map to the ids of channels holding an installed Air tool, in map
            // order.
            toolManager.model.mapNotNull { model ->
                model.mapNotNull { (channelId, channel) ->
                    if (channel is ChannelState.HoldsInstalledTool && channel.tool.toolId == WellKnownApplications.air) {
                        channelId
                    } else {
                        null
                    }
                }
            }
            .distinctUntilChanged()
            .collectLatest { keys ->
                if (keys.isEmpty()) {
                    // With no Air channel nothing polls. collectLatest cancels the previous block
                    // whenever the id list changes, and ideStatuses is not reset here, so the last
                    // published value stays.
                    return@collectLatest
                }
                // distinctUntilChanged above means a model emission with the same Air channel list
                // does not restart this two-second loop.
                backgroundTaskScheduler.runRepeatingTask(
                    BackgroundTaskScheduler.TaskSchedule.Strict(2.seconds),
                    BackgroundTaskScheduler.TaskSchedule.Disabled,
                ) {
                    val value = try {
                        status()
                    } catch (e : CancellationException) {
                        // Cancellation is rethrown so the loop stops with its scope instead of
                        // being logged and turned into an empty map.
                        throw e
                    } catch (e : Throwable) {
                        // A ConnectException is logged by message only, other failures with their
                        // stack trace; either way the published map becomes empty.
                        if (e is ConnectException) {
                            Logger.trace("Can't fetch Air status: ${e.message}")
                        } else {
                            Logger.trace(e, "Can't fetch Air status")
                        }
                        emptyMap()
                    }

                    ideStatuses.value = value
                }
            }
        }
    }

    /**
     * Missing dock files, a failed ship list or an undecodable ship body give an empty map, while
     * per-ship failures only drop that ship. A network error from get or an undecodable usage body
     * throws out to the poller, which also publishes an empty map.
     */
    private suspend fun status(): Map<ChannelId, AirStatus> {
        val address = getHostAddress()
        if (address == null) {
            return emptyMap()
        }

        // get returns null only for a non-success status; a network failure throws.
        val response = get(httpClient, address + SHIPS_PATH) ?: return emptyMap()

        val mapping = getWorkspaceChannelIdMapping()
        val ships = try {
            json.decodeFromString<Map<String, ShipDto>>(response)
        } catch (e : CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.trace(e, "Failed to decode Air response + $response")
            emptyMap()
        }

        // For example, a ship in workspace w1, with the mapping w1 to c1 and both endpoints
        // answering, yields c1 to AirStatus(w1, url, users). A ship with no state, an unmapped
        // workspace or a failed request is dropped, and if two ships map to one channel toMap
        // keeps the later.
        return ships.values.mapNotNull { it.shipState }.mapNotNull { state ->
            val channelId = mapping[state.workspaceId] ?: return@mapNotNull null
            // These requests go to each workspace's own host and port, not the dock; getOrNull
            // turns errors into null.
            val url = getOrNull(httpClient, "${state.workspaceHost}:${state.workspacePort}${URL_PATH}") ?: return@mapNotNull null
            val usageInfo = getOrNull(httpClient, "${state.workspaceHost}:${state.workspacePort}${USAGE_PATH}") ?: return@mapNotNull null

            val users = json.decodeFromString<UsageInfoDto>(usageInfo).users.map {
                AirStatus.UserInfo(it.name, it.firstSeenUTC, it.lastSeenUTC, it.gone)
            }
            channelId to AirStatus(state.workspaceId, url, error = null, users = users)
        }.toMap()
    }

    override suspend fun shutdown(channelId: ChannelId) : Boolean {
        val mapping = getWorkspaceChannelIdMapping()
        // A channel absent from the mapping file throws instead of returning false; the checks
        // below return false.
        if (mapping.values.none { it == channelId }) {
            throw UnsupportedOperationException()
        }

        val address = getHostAddress()
        if (address == null) {
            return false
        }

        val csrfToken = getCsrfToken()
        if (csrfToken == null) {
            return false
        }

        val statuses = get(httpClient, address + SHIPS_PATH)
        if (statuses == null) {
            return false
        }

        // Unlike status(), a decode error here reaches the caller.
        val ships = json.decodeFromString<Map<String, ShipDto>>(statuses)
        // Ships of this channel are tried in map order, and the first successful shutdown returns
        // true. A failure is logged and the next ship is tried.
        for (shipId in ships.filterValues { ship -> ship.shipState?.let { mapping[it.workspaceId] } == channelId }.keys) {
            val result = try {
                // Target looks like address/ships/<shipId>/shutdown; a thrown error moves on to
                // the next ship.
                post(httpClient, "${address}${SHIPS_PATH}/${shipId}${SHUTDOWN_PATH}", csrfToken)
            } catch (e : CancellationException) {
                throw e
            } catch (t : Throwable) {
                Logger.warn(t, "Failed to shutdown Air")
                null
            }
            if (result == true) {
                return true
            }
        }

        return false
    }

    private fun getWorkspaceChannelIdMapping(): Map<String, ChannelId> {
        // A missing file means no workspace is mapped to any channel.
        if (!fileSystem.exists(workspaceToChannel)) {
            return emptyMap()
        }

        return fileSystem.source(workspaceToChannel).buffer().use {
            it.readUtf8()
        }.lines().filter { it.isNotBlank() }.associate {
            // Each line is split on a space into workspace id and channel id; associate keeps the
            // last line for a repeated workspace id.
            val (workspaceId, ideId) = it.split(" ")
            workspaceId to ChannelId(ideId)
        }
    }

    private fun getHostAddress(): String? {
        // Both the lock and token files must exist; a missing address file is caught below and
        // gives null.
        if (!fileSystem.exists(dockLockFile) || !fileSystem.exists(dockCsrfTokenFile)) {
            return null
        }
        val result = try {
            fileSystem.source(dockAddressFile).buffer().use {
                it.readUtf8()
            }.trim()
        } catch (e : CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }

        // A blank or unreadable address counts as no dock.
        return if (result.isNullOrBlank()) null else result
    }

    private fun getCsrfToken(): String? {
        if (!fileSystem.exists(dockLockFile) || !fileSystem.exists(dockCsrfTokenFile)) {
            return null
        }
        val result = try {
            fileSystem.source(dockCsrfTokenFile).buffer().use {
                it.readUtf8()
            }.trim()
        } catch (e : CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }

        // Only a missing lock or token file gives null; a failed read falls through the elvis to a
        // non-null value.
        return result ?: ""
    }

    /**
     * Built on the first request, so an instance that never calls the dock creates no client.
     */
    private val httpClient: OkHttpClient by lazy {
        createHttpClient()
    }

    private fun createHttpClient() = OkHttpClient.Builder().apply {
        readTimeout(TIMEOUT)
        connectTimeout(1.seconds)
        // Duration.ZERO disables OkHttp's overall call timeout, leaving the read and connect
        // limits.
        callTimeout(Duration.ZERO)
        dispatcher(networkDispatcher)
        protocols(listOf(Protocol.HTTP_1_1))
        // No silent retry; polling repeats on its own schedule.
        retryOnConnectionFailure(false)
    }.build()

    override suspend fun openUri(uri: URI) : Boolean {
        Logger.info("Trying to open Air with dock api, uri: $uri")
        val address = getHostAddress()
        if (address == null) {
            return false
        }
        Logger.info("Host address is present: $address")

        // Returns true once the request completes with a successful response status. A thrown
        // failure returns false.
        return try {
            val csrfToken = getCsrfToken()
            if (csrfToken == null) {
                return false
            }

            Logger.info("Calling Air Dock HTTP API /$HANDLE_URL with body '$uri'")
            // The URI text is sent as the request body; the result is whether the dock answered
            // with a success status.
            post(httpClient, "${address}${HANDLE_URL}", csrfToken, uri.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.info(e) { "Can't send a notification to the already running Air" }
            false
        }
    }

    /**
     * Returns the body text for a 2xx response and null otherwise, closing the response either
     * way; network errors throw.
     */
    private suspend fun get(client: OkHttpClient, url: String): String? {
        val request = Request.Builder()
            .url("http://${url}")
            .get().build()
        return client.newCall(request).await().use {
            if (it.isSuccessful) {
                it.body?.use { it.string() }
            } else {
                Logger.warn("Request to $url failed with exit code: ${it.code}: ${it.message}")
                null
            }
        }
    }

    /**
     * Like get, but any non-cancellation failure is logged and becomes null.
     */
    private suspend fun getOrNull(client: OkHttpClient, url: String): String? = try {
        get(client, url)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger.trace("Can't fetch Air ship info from $url: ${e.message}")
        null
    }

    /**
     * Posts the given body, or an empty one, with the CSRF header; only the success status is
     * returned and the body is ignored.
     */
    private suspend fun post(client: OkHttpClient, url: String, csrf: String, body: String? = null): Boolean {
        val CSRF_TOKEN = "Fleet-CSRF-Token"
        return client.newCall(Request.Builder()
            .url("http://${url}")
            .post(body?.toRequestBody() ?: ByteArray(0).toRequestBody())
            .header(CSRF_TOKEN, csrf).build()
        ).await().use {
            it.isSuccessful
        }
    }

}
