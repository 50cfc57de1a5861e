package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

internal suspend fun ScrollState.syncScrollToDensity(density: Density, prevDensity: MutableState<Density>) {
    // Keep the same dp offset when the density changes by converting through the previous density.
    if (density != prevDensity.value) {
        val currentDp = with(prevDensity.value) { value.toDp() }
        scrollTo(with(density) { currentDp.roundToPx() })
    }
    // Recorded after any scroll so the next change converts from the density the current offset
    // was measured in.
    prevDensity.value = density
}
