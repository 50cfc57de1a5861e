package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun DaemonComponents() {
    SpacedColumn(3.unit) {
        Components()
        HotReloadPortRow()
        PortRow()
        ProxyRow()
        AppState()
        StartupStep()
        QueuedCalls()
        InFlightCalls()
    }
}

@Composable
private fun CheckDaemonStatus(
    cs: CoroutineScope,
    clientHolder: DaemonClientHolder,
    statusState: MutableState<StatusResponse?>
) {
    // Keyed on clientHolder, so a new holder gets a fresh system API instead of the one remembered
    // for the old client.
    val systemApi = remember(clientHolder) { clientHolder.daemonClient.daemonSystemApi() }
    val checkStatusMessage = remember { mutableStateOf<String?>(null) }

    Row {
        alignedByBaseline {
            Button(onClick = {
                cs.launch {
                    // Clearing the message on every click hides the previous result while the new
                    // request is running.
                    checkStatusMessage.value = ""

                    Logger.daemonUi.info { "Status check button clicked." }
                    val response = systemApi.getStatus()
                    // A failure only updates the message and keeps the last known status. A
                    // success replaces the status and leaves the message blank.
                    response.onFailure {
                        checkStatusMessage.value = "Couldn't get daemon status. Reason: ${it.message}"
                    }
                    response.onSuccess {
                        statusState.value = it
                    }
                }
            }) {
                Text("Check status")
            }
            ComboBoxSpacer()
            // A null message renders as empty text.
            Text(checkStatusMessage.value ?: "")
        }
    }
}

@Composable
private fun KillDaemonButton(
    cs: CoroutineScope,
    statusState: MutableState<StatusResponse?>
) {
    val killStatusMessage = remember { mutableStateOf<String?>(null) }
    Row {
        alignedByBaseline {
            Button(onClick = {
                cs.launch {
                    killStatusMessage.value = ""
                    // The kill action depends on a prior successful status check. Without an
                    // appClient from that response, it reports the problem and stops before
                    // calling killDaemonApp.
                    val appClient = statusState.value?.appClient
                    if (appClient == null) {
                        Logger.daemonUi.warn { "App client is null." }
                        killStatusMessage.value = "App client is null. Connect to an existing board first."
                        return@launch
                    }

                    Logger.daemonUi.info { "Kill app button clicked." }
                    // The callback's error is nullable, so the failure message may not carry a
                    // reason.
                    DaemonTestModel.killDaemonApp(appClient) { success: Boolean, error: Throwable? ->
                        statusState.value = statusState.value
                        if (success) {
                            killStatusMessage.value = "App killed"
                        } else {
                            killStatusMessage.value = "Couldn't kill app. Reason: ${error?.localizedMessage}"
                        }
                    }
                }
            }) {
                Text("Kill app")
            }
            ComboBoxSpacer()
            Text(killStatusMessage.value ?: "")
        }
    }
}
