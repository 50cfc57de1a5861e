package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.emitAll

/**
 * FlatMap for tool process states.
 */
internal suspend inline fun FlowCollector<List<ToolProcessState?>>.flatMapRemoteDevToolStates(processes: Set<ToolProcess>) {
    // State flows follow the set's iteration order, so combined lists use that order too.
    val flows = processes.map { process -> process.state }
    // Combining no flows emits nothing, so an empty set sends an empty list at once.
    if (flows.isEmpty()) return emit(emptyList())
    // Suspends until the combined flow completes; nothing is emitted until every process state has
    // emitted once.
    emitAll(combineStates(*flows.toTypedArray()))
}

/**
 * Combines the latest process states, keeping only those with a remote dev status.
 */
internal fun combineStates(vararg flows: Flow<ToolProcessState?>): Flow<List<ToolProcessState?>> =
    combineTransform(*flows) { states -> emitWithRemoteDevStatus(states) }
