/*
 * Polls the daemon until the calling coroutine is no longer active and writes a message and a
 * connection status into Compose state on each pass. On success it reports pid and version and
 * sets activeDaemonStatus. On a DaemonRequestException it reports the exception's class and
 * message and sets Error. Any other exception escapes the loop.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.checkDaemonStatus(
    systemApi: DaemonSystemApi,
    checkStatusMessage: MutableState<String>,
    connectionStatus: MutableState<ConnectionStatus>
) {
    while (isActive) {
        try {
            val status = systemApi.status()
            checkStatusMessage.value = "OK (pid: ${status.pid}, version ${status.version})"
            connectionStatus.value = activeDaemonStatus
        } catch (e: DaemonRequestException) {
            checkStatusMessage.value = "${e::class.java.name} ${e.message}"
            connectionStatus.value = ConnectionStatus.Error
        }

        // Pauses 2000 ms after either outcome, and cancellation during the delay throws and ends
        // polling.
        delay(2000L)
    }
}
