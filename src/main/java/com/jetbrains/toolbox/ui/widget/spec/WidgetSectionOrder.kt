/*
 * Where a section is placed: first, last, or just after or before the section with the given id.
 */
package com.jetbrains.toolbox.ui.widget.spec

import com.jetbrains.toolbox.ui.widget.model.SectionId

sealed interface WidgetSectionOrder {
    data object First : WidgetSectionOrder
    data object Last : WidgetSectionOrder
    data class After(val id: SectionId) : WidgetSectionOrder
    data class Before(val id: SectionId) : WidgetSectionOrder
}
