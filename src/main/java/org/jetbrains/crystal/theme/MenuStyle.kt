/*
 * Bundles a dropdown menu's colors, corner radius and paddings into one immutable value and
 * derives the popup outline from that radius.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/**
 * ThemeColor fields resolve to their light or dark variant only when read in composition, and
 * copy() overrides single fields of the default style.
 */
data class MenuStyle(
    val backgroundColor: ThemeColor,
    val borderColor: ThemeColor,
    val indicationColor: ThemeColor,
    val contentColor: ThemeColor,
    val cornerRadius: Dp,
    val paddingValues: PaddingValues,
    val itemPaddingValues: PaddingValues,
    val separatorColor: ThemeColor,
    val separatorPadding: PaddingValues,
    val unsafeIndicationColor: ThemeColor,
    val unsafeContentColor: ThemeColor,
) {
    /** The open menu's outline, rounded by [cornerRadius]. */
    val dropdownShape: Shape get() = RoundedCornerShape(cornerRadius)
}
