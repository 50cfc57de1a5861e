/*
 * Suspends until the given process exits, then reports its pid as terminated in the shared message
 * state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.future.await

internal suspend fun awaitExit(ph: ProcessHandle, pid: Long, killStatusMessageState: MutableState<String?>) {
    ph.onExit().await()
    killStatusMessageState.value = "Terminated $pid"
}
