/*
 * Completes a pending scroll request by animating to the section at offset 0.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * Scrolls to the section [id], then clears [pendingSectionId].
 */
suspend fun scrollToSectionAndClearPending(
    listState: WidgetSectionsListState,
    id: SectionId,
    pendingSectionId: MutableState<SectionId?>,
) {
    listState.animateScrollToSection(id, 0)
    // Runs only once the animation returns; cancellation mid-scroll leaves the pending id set.
    pendingSectionId.value = null
}
