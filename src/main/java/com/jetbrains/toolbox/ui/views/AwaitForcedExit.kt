/*
 * Suspends until the process exits after a forced kill, then records a forcible termination of its
 * pid in the message state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.future.await

internal suspend fun awaitForcedExit(
    ph: ProcessHandle,
    pid: Long,
    killStatusMessageState: MutableState<String?>
) {
    ph.onExit().await()
    killStatusMessageState.value = "Terminated $pid forcibly"
}
