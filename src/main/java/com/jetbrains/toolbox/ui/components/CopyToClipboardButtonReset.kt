/*
 * Suspends for 1000 ms, then sets the given clicked state back to false.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resetClickedAfterDelay(isClicked: MutableState<Boolean>) {
    delay(1000)
    isClicked.value = false
}
