/*
 * Keeps a status for each IDE that discovery holds a connection to, and can ask one of them to
 * exit. The map is rebuilt whenever the set of active connections changes. Each connection's
 * status stream yields Value entries, or Timeout when no status arrives in time. The streams are
 * then combined into one map keyed by Pid.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * The status of the IDEs that discovery reaches, keyed by their process id.
 */
interface IntelliJDiscoveryStatusManager {
    sealed interface Status {
        data class Value(val value: IdeStatus) : Status

        /** The IDE sent no status within [STATUS_TIMEOUT_MS]. */
        data object Timeout : Status
    }

    val status: StateFlow<Map<Pid, Status>>

    /** Asks the IDE with [pid] to exit; false when discovery does not know it or the request failed. */
    suspend fun shutdown(pid: Pid): Boolean

    companion object {
        /**
         * The silence after which a status turns into Timeout, and also the limit on an exit
         * request.
         */
        const val STATUS_TIMEOUT_MS = 10_000L
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
class IntelliJDiscoveryStatusManagerImpl(
    private val discoveryService: DiscoveryService,
    private val toolManager: ToolManager,
    private val clientProvider: ToolboxStationServicesClientProvider,
    scope: CoroutineScope,
) : IntelliJDiscoveryStatusManager {

    override val status: StateFlow<Map<Pid, IntelliJDiscoveryStatusManager.Status>> =
        discoveryService.activeConnections.flatMapLatest { connections ->
            if (connections.isEmpty()) return@flatMapLatest flowOf(emptyMap())
            // onStart emits null so the timer starts before the IDE sends anything: a connection
            // that stays silent for 10 000 ms shows Timeout. transformLatest cancels the pending
            // delay when a new status arrives, so a status sent every 5 s stays a Value.
            val perConnection = connections.map { connection ->
                discoveryService.ideStatus(connection)
                    .map<IdeStatus, IdeStatus?> { it }
                    .onStart { emit(null) }
                    .transformLatest<IdeStatus?, IntelliJDiscoveryStatusManager.Status> { value ->
                        if (value != null) emit(IntelliJDiscoveryStatusManager.Status.Value(value))
                        // A status that is not renewed in time counts as a timeout.
                        kotlinx.coroutines.delay(IntelliJDiscoveryStatusManager.STATUS_TIMEOUT_MS)
                        emit(IntelliJDiscoveryStatusManager.Status.Timeout)
                    }
                    .map { Pid(connection.pid) to it }
            }
            // combine emits only once every connection has emitted. Emitting emptyMap first clears
            // the old map while the new connections have no entries yet.
            combine(perConnection) { it.toMap() }.onStart { emit(emptyMap()) }
        }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    override suspend fun shutdown(pid: Pid): Boolean {
        val connection = discoveryService.activeConnections.value.firstOrNull { it.pid == pid.value } ?: return false
        Logger.debug { "Asking ${connection.productCode} (${pid.value}) of ${toolManager.tryFindChannelId(connection)} to exit" }
        return try {
            // An exit request with no answer within the timeout gives null, and so false. An
            // exception is logged and also gives false.
            withTimeoutOrNull(IntelliJDiscoveryStatusManager.STATUS_TIMEOUT_MS) {
                clientProvider.clientFor(connection).request(IdeExitService, IdeExitRequest(force = false, closeProjects = true, restart = false))
            } != null
        } catch (e: Exception) {
            Logger.warn(e) { "Unable to ask the IDE (${pid.value}) to exit" }
            false
        }
    }
}
