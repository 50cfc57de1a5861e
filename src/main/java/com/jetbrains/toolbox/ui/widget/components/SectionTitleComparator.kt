package com.jetbrains.toolbox.ui.widget.components

import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity

/**
 * Compares two [SectionId]s by their registry [title][com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity.titleFor]
 * (raw string for ordering). Sections without a title are ordered by [SectionId.id].
 */
class SectionTitleComparator : Comparator<SectionId> {
    override fun compare(a: SectionId, b: SectionId): Int {
        // Untitled sections fall back to their id, so titles and ids sort together in one
        // ordering.
        val titleA = WidgetSectionEntity.titleFor(a)?.rawValue() ?: a.id
        val titleB = WidgetSectionEntity.titleFor(b)?.rawValue() ?: b.id
        // Plain String comparison is case-sensitive, not locale-aware: "Zeta" sorts before
        // "alpha".
        return titleA.compareTo(titleB)
    }
}
