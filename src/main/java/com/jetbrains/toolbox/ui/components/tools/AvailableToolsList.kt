package com.jetbrains.toolbox.ui.components.tools

import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Highlight target for the available tools list.
 */
object AvailableToolsList : HighlightTarget
