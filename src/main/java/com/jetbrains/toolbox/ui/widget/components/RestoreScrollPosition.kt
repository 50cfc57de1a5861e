package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.takeWhile

/**
 * Suspends until the saved offset is reached; while content stays too short, it keeps waiting for
 * maxValue changes.
 */
internal suspend fun ScrollState.restoreScrollPosition(savedScrollPx: Int) {
    if (savedScrollPx <= 0) return
    // Re-apply the restored position whenever maxValue changes until the desired offset is reached.
    snapshotFlow { maxValue }
        .filter { it != Int.MAX_VALUE }
        .takeWhile { value < savedScrollPx } // stop once we've scrolled to the desired offset
        .collect { scrollTo(savedScrollPx) }
}
