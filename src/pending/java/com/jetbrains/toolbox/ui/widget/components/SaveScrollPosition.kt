package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Shared scroll-save logic. Debounces scroll position changes by 300ms and hands each settled
 * position to [saveScrollAwait].
 */
suspend fun saveScrollPosition(
    scrollState: ScrollState,
    saveScrollAwait: suspend (scrollDp: Dp) -> Unit,
    currentDensity: State<Density>,
) {
    // Repeated values are dropped, and a position is saved only after it has held for 300ms, so
    // positions passed through mid-scroll are never saved. collect suspends until cancelled.
    snapshotFlow { scrollState.value }
        .distinctUntilChanged()
        .debounce(300.toDuration(DurationUnit.MILLISECONDS))
        .collect(
            WidgetSectionsPaneSaveCollector(saveScrollAwait = saveScrollAwait, currentDensity = currentDensity),
        )
}
