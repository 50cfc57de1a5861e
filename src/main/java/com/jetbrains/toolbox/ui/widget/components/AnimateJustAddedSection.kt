package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.jetbrains.toolbox.ui.widget.model.SectionId
import kotlinx.coroutines.flow.first

/**
 * When [justAddedSectionId] is set and the section is in [orderedSectionIds], waits until
 * topAlignScrollPx(id) != null (bounds known), then scrolls to the section and clears
 * justAddedSectionId. Returns immediately otherwise.
 */
suspend fun animateJustAddedSection(
    state: WidgetSectionsListState,
    orderedSectionIds: Set<SectionId>,
    justAddedSectionId: MutableState<SectionId?>,
) {
    val id = justAddedSectionId.value ?: return
    if (orderedSectionIds.contains(id).not()) return
    // Suspends until the section's bounds are known, since before that there is no offset to
    // scroll to.
    snapshotFlow { state.topAlignScrollPx(id) }.first { it != null }
    state.animateScrollToSection(id, 0)
    // Cleared only after the scroll finishes, so cancellation leaves the id set.
    justAddedSectionId.value = null
}
