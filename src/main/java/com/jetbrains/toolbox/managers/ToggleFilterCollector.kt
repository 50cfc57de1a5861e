/*
 * Forwards only true values downstream and drops false ones; ToggleFilterFlow wraps each collector
 * with it.
 */
package com.jetbrains.toolbox.managers

import kotlinx.coroutines.flow.FlowCollector

class ToggleFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    if (value) downstream.emit(value)
  }
}
