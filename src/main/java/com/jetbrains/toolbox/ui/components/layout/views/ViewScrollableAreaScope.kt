package com.jetbrains.toolbox.ui.components.layout.views

/**
 * Scope for a scrollable area. Its content is grouped into one or more sections through [section].
 */
class ViewScrollableAreaScope : HasSeparator {
    /** Container of one or more [ViewSectionScrollableAreaScope] */
    val section = ScrollableAreaSections()
}
