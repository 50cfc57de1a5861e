/*
 * Emits the given process states, keeping only those that can carry a remote dev status and
 * currently have one.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters only states with RemoteDevStatus present.
 */
internal suspend inline fun FlowCollector<List<ToolProcessState?>>.emitWithRemoteDevStatus(states: Array<ToolProcessState?>) {
    // Null entries fail the type check and are dropped, and each call emits exactly one list,
    // which may be empty.
    emit(states.filter {  state ->
        state is ToolProcessState.MaybeHasRemoteDevStatus && state.remoteDevStatus != null
    })
}
