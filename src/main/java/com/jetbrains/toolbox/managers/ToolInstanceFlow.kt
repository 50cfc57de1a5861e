/*
 * Presents a State flow as a ToolInstance flow: each collect feeds the source through a
 * ToolInstanceCollector, skipping states that convert to nothing.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ToolInstanceFlow(private val source: Flow<State>) : Flow<ToolInstance> {
    override suspend fun collect(collector: FlowCollector<ToolInstance>) {
        source.collect(ToolInstanceCollector(collector))
    }
}
