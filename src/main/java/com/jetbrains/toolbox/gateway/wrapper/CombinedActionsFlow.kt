/*
 * Merges optional action flows into one flow that re-emits the list of non-null actions whenever
 * any source changes.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class CombinedActionsFlow(private val flowArray: Array<Flow<ActionDescription?>>) :
  Flow<List<ActionDescription>> {
  override suspend fun collect(collector: FlowCollector<List<ActionDescription>>) {
    // combine waits until every source has emitted once, and a null drops that slot from the list.
    combine(*flowArray) { it.filterNotNull() }.collect(collector)
  }
}
