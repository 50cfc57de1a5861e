/*
 * Collects pixel scroll offsets, converts each to dp with the density current at that moment, and
 * suspends until the supplied save callback finishes.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.FlowCollector

internal class WidgetSectionsPaneSaveCollector(
    private val saveScrollAwait: suspend (Dp) -> Unit,
    private val currentDensity: State<Density>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Density is read on every emit, so a density change between emissions applies to the next
        // conversion.
        val dp = with(currentDensity.value) { value.toDp() }
        saveScrollAwait(dp)
    }
}
