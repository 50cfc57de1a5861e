package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * Awaits [showSectionAwait] for [id], then marks [id] as just added.
 */
suspend fun showSectionThenMarkJustAdded(
    showSectionAwait: suspend (SectionId) -> Unit,
    id: SectionId,
    justAddedSectionId: MutableState<SectionId?>,
) {
    showSectionAwait(id)
    // Set only after showSectionAwait returns; if it throws, the id stays unmarked.
    justAddedSectionId.value = id
}
