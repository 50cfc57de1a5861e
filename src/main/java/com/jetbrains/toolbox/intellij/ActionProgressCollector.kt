/*
 * Flow collector that ignores each emitted action progress value and just calls the suspend update
 * callback.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ActionProgress
import kotlinx.coroutines.flow.FlowCollector

private class ActionProgressCollector<T>(private val fireUpdate: suspend () -> Unit) :
    FlowCollector<ActionProgress> {
    override suspend fun emit(progress: ActionProgress) {
        fireUpdate()
    }
}
