/*
 * Gives a section renderer the id of the section being rendered.
 */
package com.jetbrains.toolbox.ui.widget.spec

import com.jetbrains.toolbox.ui.widget.model.SectionId

interface WidgetSectionRendererScope {
    val sectionId: SectionId
}
