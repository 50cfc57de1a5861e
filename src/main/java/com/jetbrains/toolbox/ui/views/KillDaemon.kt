/*
 * Stops a process by pid, first normally and then forcibly if it has not exited within two
 * seconds, reporting each outcome in a message cleared two seconds later.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

internal suspend fun killDaemon(pid: Long, killStatusMessageState: MutableState<String?>) {
    try {
        // get() throws when no live process has this pid, and the catch below turns that into an
        // error message.
        val ph = ProcessHandle.of(pid).get()
        ph.destroy()

        val ok = withTimeoutOrNull(2.seconds) {
            awaitExit(ph, pid, killStatusMessageState)
        }
        if (ok == null) {
            killStatusMessageState.value = "Terminating forcibly..."
            ph.destroyForcibly()

            val ok = withTimeoutOrNull(2.seconds) {
                awaitForcedExit(ph, pid, killStatusMessageState)
            }
            if (ok == null) {
                killStatusMessageState.value = "$pid is still alive"
            }
        }
    } catch (e: Exception) {
        killStatusMessageState.value = "Error terminating $pid: ${e.message}"
    }

    delay(2.seconds)
    killStatusMessageState.value = null
}
