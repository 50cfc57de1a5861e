/*
 * Wraps a Boolean flow so its collectors receive only the true values, each filtered by
 * BooleanFilterCollector.
 */
package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BooleanFilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanFilterCollector(collector))
    }
}
