/*
 * Derives a Boolean flow from a SelfSettings flow: each collect subscribes upstream through a
 * HighlightRecompositionsCollector, which maps every settings value.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HighlightRecompositionsFlow(
    private val upstream: Flow<SelfSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HighlightRecompositionsCollector(collector))
    }
}
