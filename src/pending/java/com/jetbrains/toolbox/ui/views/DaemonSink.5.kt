package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import com.jetbrains.app.daemon.endpoints.system.shared.model.LoggerLevels
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Fetches the daemon's logger levels into the editor; the status message is cleared two seconds later.
private fun loadLevels(
    cs: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    systemApi: DaemonSystemApi,
    loadedText: MutableState<String>,
    currentText: MutableState<String>,
) {
    // A call made while a load or apply is running returns here, so only one request runs at a
    // time.
    if (readIsLoading(isLoading)) return
    setIsLoading(isLoading, true)
    setStatusMessage(statusMessage, "Loading...")
    // The flag is set before launching, so a second call made before this coroutine starts is
    // already turned away by the check above.
    cs.launch {
        try {
            val result = systemApi.getLoggerLevels()
            val formatted = formatLoggerLevels(result.levels)
            setLoadedText(loadedText, formatted)
            setCurrentText(currentText, formatted)
            setStatusMessage(statusMessage, "Loaded")
        } catch (t: Throwable) {
            setStatusMessage(statusMessage, "Error: ${t.message}")
        } finally {
            setIsLoading(isLoading, false)
            // The loading flag is cleared before this wait, so a new request can start while the
            // result message is still shown.
            delay(2.toDuration(DurationUnit.SECONDS))
            setStatusMessage(statusMessage, null)
        }
    }
}

// Sends the parsed levels to the daemon, then reloads them so the editor shows what was applied.
private fun setLevels(
    parsedLevels: Map<String, LogLevel>?,
    cs: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    systemApi: DaemonSystemApi,
    loadedText: MutableState<String>,
    currentText: MutableState<String>,
) {
    // Null means the levels were not parsed, so nothing is sent and the loading state stays as it
    // is.
    if (parsedLevels == null) return
    val levels = parsedLevels
    setIsLoading(isLoading, true)
    setStatusMessage(statusMessage, "Applying...")
    cs.launch {
        try {
            systemApi.setLoggerLevels(LoggerLevels { setLevels(levels) })
            // The levels are read back after setting, so the editor shows what the daemon now
            // holds rather than the text that was sent.
            val updated = systemApi.getLoggerLevels()
            val formatted = formatLoggerLevels(updated.levels)
            setLoadedText(loadedText, formatted)
            setCurrentText(currentText, formatted)
            setStatusMessage(statusMessage, "Applied")
        } catch (t: Throwable) {
            setStatusMessage(statusMessage, "Error: ${t.message}")
        } finally {
            setIsLoading(isLoading, false)
            delay(2.toDuration(DurationUnit.SECONDS))
            setStatusMessage(statusMessage, null)
        }
    }
}

private fun readAccount(account: MutableState<AuthNAccount>): AuthNAccount = account.value

internal fun setAccount(account: MutableState<AuthNAccount>, value: AuthNAccount) {
    account.value = value
}

private fun readAccountStatusMessage(statusMessage: MutableState<String>): String = statusMessage.value

private fun setAccountStatusMessage(statusMessage: MutableState<String>, value: String) {
    statusMessage.value = value
}

private fun readLoginJob(loginJob: MutableState<Job?>): Job? = loginJob.value

private fun setLoginJob(loginJob: MutableState<Job?>, value: Job?) {
    loginJob.value = value
}
