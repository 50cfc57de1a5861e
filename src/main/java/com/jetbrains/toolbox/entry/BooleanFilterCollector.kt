package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only those values which are `true`.
 */
class BooleanFilterCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws if T is not Boolean; false values are dropped.
        val flag = value as Boolean
        if (flag) {
            collector.emit(flag)
        }
    }
}
