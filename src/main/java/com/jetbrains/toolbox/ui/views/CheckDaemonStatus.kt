/*
 * Queries the daemon status once, storing the response or clearing it when the request fails, then
 * shows a result message for two seconds before clearing it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun checkDaemonStatus(
    systemApi: DaemonSystemApi,
    statusState: MutableState<StatusResponse?>,
    checkStatusMessageState: MutableState<String?>
) {
    try {
        val response = systemApi.status()
        statusState.value = response
        checkStatusMessageState.value = "OK"
    } catch (e: DaemonRequestException) {
        statusState.value = null
        checkStatusMessageState.value = "${e.javaClass.name} ${e.message}"
    }
    delay(2.seconds)
    checkStatusMessageState.value = null
}
