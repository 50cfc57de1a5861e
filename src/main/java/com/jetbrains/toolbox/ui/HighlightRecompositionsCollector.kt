/*
 * Forwards each emitted SelfSettings to the downstream collector as only its internal
 * highlightRecompositions Boolean flag.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

class HighlightRecompositionsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        downstream.emit(value.internal.highlightRecompositions)
    }
}
