/*
 * Converts each incoming State with toToolInstanceOrNull and forwards only non-null results, so
 * states with no tool instance are silently skipped.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.flow.FlowCollector

internal class ToolInstanceCollector(private val downstream: FlowCollector<ToolInstance>) :
    FlowCollector<State> {
    override suspend fun emit(value: State) {
        value.toToolInstanceOrNull()?.also { downstream.emit(it) }
    }
}
