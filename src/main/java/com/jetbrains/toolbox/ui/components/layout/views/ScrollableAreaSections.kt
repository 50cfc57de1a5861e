package com.jetbrains.toolbox.ui.components.layout.views

/**
 * Sections of the scrollable area.
 */
class ScrollableAreaSections : BaseSections()
