/*
 * Describes one section: its id, title, placement and renderer, plus a flow telling whether it has
 * content to show.
 */
package com.jetbrains.toolbox.ui.widget.spec

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.widget.model.SectionId
import kotlinx.coroutines.flow.Flow

data class WidgetSectionSpec(
    val id: SectionId,
    val title: LocalizableString,
    val order: WidgetSectionOrder,
    val renderer: WidgetSectionRenderer,
    val hasContent: Flow<Boolean>
)
