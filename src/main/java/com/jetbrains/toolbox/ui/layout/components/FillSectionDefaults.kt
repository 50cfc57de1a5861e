package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.islandShape

/**
 * Default values and constants for fill sections and related composables.
 *
 * @property shape The default rounded shape applied to section chrome.
 * @property contentPadding The default padding applied to section content.
 */
object FillSectionDefaults {
    /**
     * Rounded shape used by [FillSectionChrome]. Uses island-specific rounding.
     */
    val shape: RoundedCornerShape = islandShape

    /**
     * Standard interior padding applied to the section's content composable.
     */
    val contentPadding: PaddingValues = PaddingValues(getUnit(3))
}
