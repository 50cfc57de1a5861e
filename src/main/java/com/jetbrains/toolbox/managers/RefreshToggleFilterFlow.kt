/*
 * Yields only the source's true values; each collect call re-collects the source through a new
 * RefreshToggleFilterCollector.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshToggleFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean>  {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(RefreshToggleFilterCollector(collector))
  }

}
